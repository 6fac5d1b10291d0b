/*
 * Copies objects by flattening them, either into an Android Parcel or through Java serialization
 * for a deep copy.
 */
package jp.evvetro.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ParcelUtil {

    public static final ParcelUtil instance = new ParcelUtil();

    /**
     * Singleton
     */
    private ParcelUtil() {
    }


    /**
     * Parcel生成
     * @param parcelable
     * @return Parcel
     */
    public static Parcel toParcel(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        // Rewinds to the start so the caller can read back what was just written; the parcel comes
        // from Parcel.obtain, and recycling it is left to the caller.
        parcel.setDataPosition(0);

        return parcel;
    }

    /**
     * オブジェクトのディープコピーを行う
     * @param obj
     * @return Object
     */
    public static Object deepCopy(Serializable obj) {
        Object objCopy = null;

        try {
            if (obj == null) {
                 return null;
            }

            // オブジェクトの複製
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // Every object reachable from obj must be Serializable, or writeObject throws and the
            // error is rethrown unchecked.
            oos.writeObject(obj);

            // 複製したオブジェクトを返す
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois= new ObjectInputStream(bais);
            objCopy = ois.readObject();
        } catch(Throwable ex) {
            throw sneakyThrow(ex);
        }

        return objCopy;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown without wrapping; the
        // RuntimeException return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
}
