/*
 * Defines a click callback that gets every detail of one click in a single TBClickData value whose
 * fields are set only through its constructor and are read back through getters.
 */
package com.cyratra.android.listeners;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

//Click listener with custom data
@Keep
public interface TBLOnClickListenerCustomData {

    /**
     * Implementations read the click details from tbClickData and return a boolean for the caller.
     */
    boolean onItemClick(TBClickData tbClickData);

    class TBClickData {

        private String mPlacementName;
        private String mItemId;
        private String mClickUrl;
        private boolean mIsOrganic;
        private String mCustomData;

        /**
         * No argument is checked, so any string may be null, which is why the string getters are
         * marked Nullable.
         */
        public TBClickData(String placementName, String itemId, String clickUrl, boolean isOrganic, String customData) {
            mPlacementName = placementName;
            mItemId = itemId;
            mClickUrl = clickUrl;
            mIsOrganic = isOrganic;
            mCustomData = customData;
        }

        @Nullable
        public String getPlacementName() {
            return mPlacementName;
        }

        @Nullable
        public String getItemId() {
            return mItemId;
        }

        @Nullable
        public String getClickUrl() {
            return mClickUrl;
        }

        /**
         * A primitive flag, so unlike the string getters it never returns null.
         */
        public boolean isOrganic() {
            return mIsOrganic;
        }

        @Nullable
        public String getCustomData() {
            return mCustomData;
        }
    }
}
