package app.factory;

import com.dalvirio.surya.android.simplecamera.gui.gallery.GalleryDetailFragment;

/** The gallery host's listener, as GalleryDetailFragment requires it of its activity. */
public class OtherResultFactory implements GalleryDetailFragment.GalleryListener {
}
