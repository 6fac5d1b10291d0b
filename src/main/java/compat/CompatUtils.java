/*
 * Static helpers that share no state. They cover argument and state checks that throw, a combined
 * permission and app-op check, Material shape and elevation helpers, theme attribute lookups, a
 * cursor column lookup, colour blending, string interleaving, and filling an editor hint from a
 * parent view.
 */
package compat;

import android.app.AppOpsManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;

import java.util.Objects;

public class CompatUtils {

   /**
    * The message goes through String.valueOf, so a null message becomes the text "null".
    */
   public static void checkArgument(boolean condition, Object message) {
      if (!condition) {
         throw new IllegalArgumentException(String.valueOf(message));
      }
   }

   /**
    * Returns the value unchanged so the check can be used inline. Zero passes the check.
    */
   public static int checkNonNegative(int value) {
      if (value >= 0) {
         return value;
      } else {
         throw new IllegalArgumentException();
      }
   }

   public static int checkNonNegativeOrThrow(int value, String message) {
      if (value >= 0) {
         return value;
      } else {
         throw new IllegalArgumentException(message);
      }
   }

   /**
    * For example, ("count", -2) throws with the message "count cannot be negative but was: -2".
    */
   public static int checkNonNegativeWithValue(int value, String name) {
      if (value >= 0) {
         return value;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(name);
         builder.append(" cannot be negative but was: ");
         builder.append(value);
         throw new IllegalArgumentException(builder.toString());
      }
   }

   public static <T> T requireNonNull(T value, Object message) {
      if (value != null) {
         return value;
      } else {
         throw new NullPointerException(String.valueOf(message));
      }
   }

   /**
    * Returns 0 when granted, -1 when the permission is denied or no package can be found for the
    * uid, and -2 when the permission is held but the app-op mode is not allowed.
    */
   public static int checkPermissionAndOp(Context context, String permission) {
      int pid = Process.myPid();
      int uid = Process.myUid();
      String contextPackageName = context.getPackageName();
      if (context.checkPermission(permission, pid, uid) == -1) {
         return -1;
      } else {
         // A permission with no matching app op counts as granted once the permission check has
         // passed.
         String op = AppOpsManager.permissionToOp(permission);
         if (op == null) {
            return 0;
         } else {
            String packageName;
            if (contextPackageName == null) {
               String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
               if (packagesForUid != null && packagesForUid.length > 0) {
                  packageName = packagesForUid[0];
               } else {
                  return -1;
               }
            } else {
               packageName = contextPackageName;
            }

            int currentUid = Process.myUid();
            String currentPackageName = context.getPackageName();
            boolean sameUid = currentUid == uid;
            boolean samePackage = Objects.equals(currentPackageName, packageName);

            int mode;
            if (sameUid && samePackage) {
               // On API 29 and later, the op is checked for the calling uid first. Only if that is
               // allowed is it checked again for this uid with the op package name.
               if (Build.VERSION.SDK_INT >= 29) {
                  AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
                  mode = appOpsManager.checkOpNoThrow(op, Binder.getCallingUid(), packageName);
                  if (mode == 0) {
                     mode = appOpsManager.checkOpNoThrow(op, uid, context.getOpPackageName());
                  }
               } else {
                  // noteProxyOpNoThrow records the op as well as returning its mode.
                  mode = ((AppOpsManager)context.getSystemService(AppOpsManager.class)).noteProxyOpNoThrow(op, packageName);
               }
            } else {
               mode = ((AppOpsManager)context.getSystemService(AppOpsManager.class)).noteProxyOpNoThrow(op, packageName);
            }

            // Any mode other than 0 (allowed), such as ignored or errored, maps to -2.
            return mode != 0 ? -2 : 0;
         }
      }
   }

   public static void checkState(boolean condition, String message) {
      if (!condition) {
         throw new IllegalStateException(message);
      }
   }


   /**
    * Type 0 and every value other than 1 give the same rounded corner.
    */
   public static CornerTreatment createStrategy(int type) {
      // Only type 1 gives a cut corner. Every other value, negatives included, gives a rounded
      // one.
      return (CornerTreatment)(type != 0 ? (type != 1 ? new RoundedCornerTreatment() : new CutCornerTreatment()) : new RoundedCornerTreatment());
   }

   public static EdgeTreatment createDefaultStrategy() {
      return new EdgeTreatment();
   }

   public static boolean equalsSafe(Object first, Object second) {
      boolean result;
      // The result is true when both are null or the same reference, or when first.equals(second)
      // is true. A null first with a non-null second gives false.
      if (first != second && (first == null || !first.equals(second))) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public static int getThemeAttrData(Context context, int attr, int default_) {
      TypedValue value = MaterialAttributes.resolve(context, attr);
      // default_ is returned only when the attribute does not resolve in the context's theme.
      return value != null ? value.data : default_;
   }

   public static int getStyleFromView(View view, int attr) {
      // The view's class name is passed so that a missing attribute error names the view that
      // asked for it.
      return MaterialAttributes.resolveOrThrow(view.getContext(), attr, view.getClass().getCanonicalName());
   }

   public static int getColumnIndexSafe(Cursor cursor, String name) {
      int columnIndex = cursor.getColumnIndex(name);
      if (columnIndex >= 0) {
         return columnIndex;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append("`");
         builder.append(name);
         builder.append("`");
         // A name not found as given is retried wrapped in backticks, for example id as `id`. If
         // that also fails, getColumnIndexOrThrow throws IllegalArgumentException.
         return cursor.getColumnIndexOrThrow(builder.toString());
      }
   }

   public static int withAlphaFactor(int background, int color, float alphaFactor) {
      // Only the colour's own alpha is scaled before it is blended over the background. For
      // example, alpha 200 with factor 0.5 becomes 100.
      return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color, Math.round((float)Color.alpha(color) * alphaFactor)), background);
   }

   public static String interleave(String first, String second) {
      int lengthDifference = first.length() - second.length();
      // first must be the same length as second or one character longer. For example, ("ace",
      // "bd") gives "abcde", while ("ab", "abc") throws.
      if (lengthDifference >= 0 && lengthDifference <= 1) {
         StringBuilder builder = new StringBuilder(first.length() + second.length());

         for(int index = 0; index < first.length(); ++index) {
            builder.append(first.charAt(index));
            if (second.length() > index) {
               builder.append(second.charAt(index));
            }
         }

         return builder.toString();
      } else {
         throw new IllegalArgumentException("Invalid input received");
      }
   }

   public static InputConnection setHintFromParent(InputConnection in, EditorInfo editorInfo, View textView) {
      if (in != null && editorInfo.hintText == null) {
         // The walk stops at the first ancestor that is not a View and takes the hint of the
         // nearest WithHint. An existing hintText, or a null connection, is left as is.
         for(ViewParent parent = textView.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof WithHint) {
               editorInfo.hintText = ((WithHint)parent).getHint();
               break;
            }
         }
      }

      return in;
   }

   public static void setBackgroundOpacity(View view, float opacity) {
      Drawable background = view.getBackground();
      if (background instanceof MaterialShapeDrawable) {
         MaterialShapeDrawable shadowDrawable = (MaterialShapeDrawable)background;
         // Rebuild the shadow only when the opacity (the elevation) really changes.
         if (shadowDrawable.getElevation() != opacity) {
            shadowDrawable.setElevation(opacity);
         }
      }
   }

   public static void setOffsetFromParents(View view, MaterialShapeDrawable shadowDrawable) {
      boolean enabled;
      if (shadowDrawable.isElevationOverlayEnabled()) {
         enabled = true;
      } else {
         enabled = false;
      }

      if (enabled) {
         ViewParent parent = view.getParent();

         float offset;
         // Adds up the elevation of every View ancestor. This runs only when the elevation overlay
         // is on, and the value is set only when it changes.
         for(offset = 0.0F; parent instanceof View; parent = parent.getParent()) {
            View parentView = (View)parent;
            offset += ViewCompat.getElevation(parentView);
         }

         if (shadowDrawable.getParentAbsoluteElevation() != offset) {
            shadowDrawable.setParentAbsoluteElevation(offset);
         }
      }
   }


   public static int clamp(int v, int min, int max) {

      // The lower bound is tested first, so when min is greater than max, a value below min gives
      // min. For example, clamp(5, 10, 0) returns 10.
      return v < min ? min : (v > max ? max : v);
   }
}
