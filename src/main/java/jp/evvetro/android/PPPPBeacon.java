/*
 * A beacon identified by a product number instead of UUID/major/minor. Its name and remaining
 * battery level are kept in this class, and its tags come from shop items converted by
 * BeaconVisitFactory. getName and setName are overridden to use this class's own name field, and
 * getBeaconID returns the product number directly.
 */
package jp.evvetro.android;

import java.util.List;

import jp.evvetro.android.data.entity.ShopItem;
import jp.evvetro.android.session2.BeaconVisitFactory;

public final class PPPPBeacon extends PPiBeacon {
   private static final long serialVersionUID = 1L;
   private final String productNo;
   private final int remainingBattery;
   public static final PPPPBeacon.Companion Companion = new PPPPBeacon.Companion();
   /**
    * Shadows whatever name PPiBeacon stores, because getName and setName below are overridden to
    * read and write this field.
    */
   private String name;

   public final String getProductNo() {
      return this.productNo;
   }

   public final String getBatteryStr() {
      // The battery value is rendered as a decimal string, so 80 becomes "80" and -1 becomes "-1".
      return String.valueOf(this.remainingBattery);
   }

   @Override
   public final String getBeaconID() {
      return this.productNo;
   }

   @Override
   public final String getName() {
      return this.name;
   }

   @Override
   public final void setName(String name) {
      this.name = name;
   }

   public PPPPBeacon(String productNo, String name, List<ShopItem> shopList, int remainingBattery) {
      super();
      this.productNo = productNo;
      this.name = name;
      this.remainingBattery = remainingBattery;
      // With no shop list the tags stay null. Otherwise each shop item is converted to a beacon
      // tag before being passed to the base setter.
      List<PPiBeaconTag> tagList = null;
      if (shopList != null) {
         tagList = BeaconVisitFactory.VisitFactoryHelpers.toBeaconTags(shopList);
      }

      this.setTags(tagList);
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
