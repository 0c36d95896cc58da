/*
 * Tracks one home-page unit's recommendation fetch and maps absolute list positions onto
 * unit-relative item slots held by a shared TBLHomePageDataProvider. The state moves from INIT to
 * PENDING_REQUEST to COMPLETED or FAILURE in an atomic integer that the fetch methods, the request
 * callbacks and shouldPositionBeSwapped all read or set. The no-argument fetchContent clears this
 * unit's cached items, resets the state to INIT and hands the unit to the provider's
 * downloadDataForUnit. The two-argument fetchContent sends the request through the attached
 * TBLNativeUnit and retries on failure. Positions resolve to items only after
 * setStartPositionIndex has been called.
 */
package com.cyratra.android.homepage;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.cyratra.android.TBLPublisherInfo;
import com.cyratra.android.listeners.TBLHomePageListener;
import com.cyratra.android.listeners.TBLNativeListener;
import com.cyratra.android.tblnative.TBLNativeUnit;
import com.cyratra.android.tblnative.TBLPlacement;
import com.cyratra.android.tblnative.TBLRecommendationRequestCallback;
import com.cyratra.android.tblnative.TBLRecommendationsResponse;
import com.cyratra.android.tblnative.TBLRequestData;
import com.cyratra.android.utils.TBLLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TBLHomePageUnit {

    private static final String TAG = TBLHomePageUnit.class.getSimpleName();

    /**
     * Set to null by clear(), which is why the failure callback null-checks it before using it.
     */
    private TBLHomePageDataProvider mTBLHomePageDataProvider;
    @Nullable
    private TBLNativeUnit mTBLNativeUnit;
    @Nullable
    private TBLHomePageListener mTBLHomePageListener;
    /**
     * The request id taken from the last successful response for this unit's placement, or an
     * empty string when that placement is absent. It is attached to the duplication and
     * less-recommendations events.
     */
    private String mLastRequestId;
    private String mViewId;

    /**
     * Int constants with source retention, not an enum. mFetchingStatus stores them as plain ints,
     * and getFetchStateAsString turns them back into names for logs.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface FETCHING_STATE {
        int INIT = 0;
        int PENDING_REQUEST = 1;
        int COMPLETED = 2;
        int FAILURE = 3;
    }
    private TBLRequestData mTBLRequestData;
    private final AtomicInteger mFetchingStatus;
    /**
     * Stamped only when a fetchContent call is allowed to proceed. It is compared against the
     * 40000 ms window so that a request stuck in PENDING_REQUEST stops blocking new fetches.
     */
    private long mLastFetchContentTimestamp;
    private final long MAX_INTERVAL_BETWEEN_FETCH_CONTENT_IN_MILLISECONDS = 40000;
    /**
     * Limits the duplication event to one per successful fetch, and is reset to false in
     * onRecommendationsFetched.
     */
    private boolean mDuplicationWasSend;
    private String mTargetType;
    private String mUnifiedId;
    private final int mReqCount;
    private final String mUnitName;
    /**
     * Counts failed attempts since the last resetUnitToDefault, and decides whether
     * onRecommendationsFailed retries again.
     */
    private final AtomicInteger mNumberOfRetryAttempts = new AtomicInteger(0);
    private TBLNativeListener mTBLNativeListener;
    private final TBLPublisherInfo mTBLPublisherInfo;
    private final HomePageEventsHelper mHomePageEventsHelper;
    /**
     * Null until set, and while null neither getHomePageItem nor shouldPositionBeSwapped resolves
     * a position.
     */
    private Integer mStartPositionIndex = null;

    public TBLHomePageUnit(TBLHomePageDataProvider tblHomePageDataProvider, TBLPublisherInfo tblPublisherInfo,
                           HomePageEventsHelper homePageEventsHelper, String unitName, int recCount, String viewId) {
        mTBLHomePageDataProvider = tblHomePageDataProvider;
        mTBLPublisherInfo = tblPublisherInfo;
        mUnitName = unitName;
        mReqCount = recCount;
        mViewId = viewId;
        mFetchingStatus = new AtomicInteger(FETCHING_STATE.INIT);
        mHomePageEventsHelper = homePageEventsHelper;
    }

    public void setTBLNativeUnit(@Nullable TBLNativeUnit tblNativeUnit) {
        mTBLNativeUnit = tblNativeUnit;
    }

    public void setStartPositionIndex(Integer startPositionIndex) {
        mStartPositionIndex = startPositionIndex;
    }

    Integer getStartPositionIndex() {
        return mStartPositionIndex;
    }

    @Nullable
    public TBLNativeUnit getTBLNativeUnit() {
        return mTBLNativeUnit;
    }

    public String getPublisherName() {
        return mTBLPublisherInfo.getPublisherName();
    }

    @Nullable
    public TBLHomePageItem getHomePageItem(int absolutePosition) {
        if(mStartPositionIndex == null) {
            TBLLogger.d(TAG, "Can't retrieve HomePageItem because start position isn't set yet");
            if (mTBLHomePageListener != null) {
                mTBLHomePageListener.onHomePageError("SWAP_FAILED_DUE_TO_MISSING_START_POSITION_ON_UNIT", mUnitName);
            }
            return null;
        }

        TBLLogger.d(TAG, String.format("getHomePageItem unit \"%s\" absolutePosition is %s", mUnitName, absolutePosition));
        // The provider is indexed relative to the unit start. For example, with a start index of
        // 5, absolute position 8 asks for relative slot 3.
        TBLHomePageItem tblHomePageItem = mTBLHomePageDataProvider.getHomePageItem(absolutePosition - mStartPositionIndex, this);

        if (tblHomePageItem != null) {
            // The current listeners are copied onto the item on every lookup, so a listener set
            // after the item was created still reaches it.
            tblHomePageItem.setNativeListener(mTBLNativeListener);
            tblHomePageItem.setHomePageListener(mTBLHomePageListener);
        } else {
            TBLLogger.d(TAG, "Unable to set listener, tblHomePageItem is null");
        }

        return tblHomePageItem;
    }

    public void fetchContent() {
        if (isAlreadyFetching()) {
            return;
        }

        // Clearing all TBLHomePageItem of this unit on TBLHomePageDataProvider
        clearingTBLHomePageItemsOfThisUnitOnTBLHomePageDataProvider();

        // reset to default values
        resetUnitToDefault();

        //Download data for this unit
        mTBLHomePageDataProvider.downloadDataForUnit(this);
    }

    private boolean isAlreadyFetching() {
        long executeTime = System.currentTimeMillis();
        TBLLogger.d(TAG, String.format("trying fetchContent of unit \"%s\" execute time %s", mUnitName, executeTime));

        // Only PENDING_REQUEST can block a fetch, and only inside the window. If the last fetch
        // was at 1000 and now is 30000, the gap of 29000 is not over 40000, so the call returns
        // true. At 42000 the gap is 41000, so the fetch proceeds. A gap of exactly 40000 still
        // blocks.
        if (mFetchingStatus.get() == FETCHING_STATE.PENDING_REQUEST) {
            if (!didPassEnoughTimeFromLastFetchContent(executeTime)) {
                TBLLogger.d(TAG, String.format("fetchContent of unit \"%s\" already in fetching mode", mUnitName));
                return true;
            }
        }

        mLastFetchContentTimestamp = executeTime;
        TBLLogger.d(TAG, String.format("fetchContent of unit \"%s\" execute time %s", mUnitName, executeTime));

        return false;
    }

    private void resetUnitToDefault() {
        mNumberOfRetryAttempts.set(0);
        // Dropping the request data makes the next request rebuild it, so it picks up the current
        // target type and unified id.
        mTBLRequestData = null;
        mFetchingStatus.set(FETCHING_STATE.INIT);
    }

    private void clearingTBLHomePageItemsOfThisUnitOnTBLHomePageDataProvider() {
        ArrayList<TBLHomePageItem> tblHomePageItemsList = mTBLHomePageDataProvider.getAllHomePageItemsForPageUnit(this);
        // Nothing is cleared or removed from the cache when the provider has no items for this
        // unit.
        if (!tblHomePageItemsList.isEmpty()) {
            for (TBLHomePageItem tblHomePageItem : tblHomePageItemsList) {
                tblHomePageItem.clear();
            }
            mTBLHomePageDataProvider.clearHomePageItemsForUnitFromCache(mUnitName, tblHomePageItemsList);
        }

    }

    private boolean didPassEnoughTimeFromLastFetchContent(long executeTime) {
        return executeTime - mLastFetchContentTimestamp > MAX_INTERVAL_BETWEEN_FETCH_CONTENT_IN_MILLISECONDS;
    }

    public String getUnitName() {
        return mUnitName;
    }


    public String getViewId() {
        return mViewId;
    }

    public void setTBLNativeListener(TBLNativeListener listener) {
        // The listener is stored and forwarded only when a native unit is attached. Otherwise the
        // call has no effect and mTBLNativeListener keeps its old value.
        if(mTBLNativeUnit != null) {
            mTBLNativeListener = listener;
            mTBLNativeUnit.setTBLNativeListener(mTBLNativeListener);
        }
    }

    public void setTBLHomePageListener(@Nullable TBLHomePageListener tblHomePageListener) {
        mTBLHomePageListener = tblHomePageListener;
    }

    /**
     * Fetch content from the Taboola Trc
     */
    public void fetchContent(boolean checkIfIgnoredReceived, TBLHomePageRecommendationRequestCallback callback) {
        TBLLogger.d(TAG, String.format("Fetching recommendation for unitName \"%s\" with recCount of %s", mUnitName, mReqCount));
        // Only a unit in INIT with a positive rec count may send a request. A pending, completed
        // or failed unit gets onRequestCanceled instead.
        if (mReqCount <= 0 || mFetchingStatus.get() != FETCHING_STATE.INIT) {
            TBLLogger.d(TAG, String.format("Fetching recommendation for unitName %s canceled because request count is %s or the state %s is not supporting of fetching", mUnitName, mReqCount, getFetchStateAsString(mFetchingStatus.get())));
            if(callback != null) {
                callback.onRequestCanceled();
            }
            return;
        }
        // The state is set before the request goes out, so a second call arriving meanwhile fails
        // the INIT check and is canceled.
        mFetchingStatus.set(FETCHING_STATE.PENDING_REQUEST);

        // The request data is built once after each reset and then reused by every retry. The
        // available flag is the inverse of checkIfIgnoredReceived.
        if (mTBLRequestData == null) {
            mTBLRequestData = new TBLRequestData().setAvailable(!checkIfIgnoredReceived).setRecCount(mReqCount).setViewId(mViewId).setShouldExecuteFirstBatchOnly();
            if (!TextUtils.isEmpty(mTargetType)) {
                mTBLRequestData.setTargetType(mTargetType);
            }
            if (!TextUtils.isEmpty(mUnifiedId)) {
                mTBLRequestData.setUserUnifiedId(mUnifiedId);
            }
        }

        if (mTBLNativeUnit != null) {
            mTBLNativeUnit.setRequestData(mTBLRequestData);
            mTBLNativeUnit.fetchRecommendations(new TBLRecommendationRequestCallback() {
                @Override
                public void onRecommendationsFetched(TBLRecommendationsResponse tblRecommendationsResponse) {
                    // The state and request id are updated before the caller's callback runs, so
                    // code inside that callback sees COMPLETED and the new id.
                    mDuplicationWasSend = false;
                    mFetchingStatus.set(FETCHING_STATE.COMPLETED);
                    if (mTBLNativeUnit != null) {
                        setRequestId(extractRequestIdFromResponse(tblRecommendationsResponse, mTBLNativeUnit.getPlacementName()));
                    }

                    callback.onRecommendationsFetched(tblRecommendationsResponse);

                    if (mTBLNativeUnit != null) {
                        mHomePageEventsHelper.sendEventWhenLessRecommendationsAreReceived(tblRecommendationsResponse, mTBLPublisherInfo, mTBLNativeUnit.getPlacementName(), mLastRequestId, mViewId, mReqCount);
                    }
                }

                @Override
                public void onRecommendationsFailed(Throwable throwable) {
                    callback.onRecommendationsFailed(throwable);
                    // getAndAdd returns the old count. With a maximum of 2, the first failure
                    // (count 0) and the second failure (count 1) retry, and the third failure
                    // (count 2) goes to FAILURE. That allows at most two retries after the first
                    // request.
                    if (mTBLHomePageDataProvider != null && mNumberOfRetryAttempts.getAndAdd(1) < mTBLHomePageDataProvider.getMaxFetchingRetryAttempts()) {
                        // The state must return to INIT because the recursive fetchContent cancels
                        // in any other state.
                        mFetchingStatus.set(FETCHING_STATE.INIT);
                        // By the time this logs, the counter has already been incremented, so the
                        // first retry is logged as attempt 1.
                        TBLLogger.d(TAG, String.format("Retry fetch recommendation, attempt number #%s,for unitName %s", mNumberOfRetryAttempts, mUnitName));
                        fetchContent(checkIfIgnoredReceived, callback);
                    } else {
                        mFetchingStatus.set(FETCHING_STATE.FAILURE);
                        // The data provider is gone once the unit has been cleared
                        if (mTBLHomePageDataProvider != null) {
                            mTBLHomePageDataProvider.notifyFailedToRetrieveNewData(mUnitName);
                        }
                        if (mTBLHomePageListener != null) {
                            mTBLHomePageListener.onHomePageError("FAILED_TO_RETRIEVE_RECOMMENDATION", mUnitName);
                        }
                    }
                }

            });

        }else{
            TBLLogger.d(TAG, String.format("Tried to fetchContent but TBLHomePageUnit doesn't have TBLNativeUnit. Unit name = %s", mUnitName));
        }
    }

    public void setTargetType(String targetType) {
        mTargetType = targetType;
    }

    public void setUnifiedId(String unifiedId) {
        mUnifiedId = unifiedId;
    }

    void clear() {
        // Tears the unit down in this order: native unit, home-page listener, this unit's items
        // and their cache entries, then the provider reference and the native listener. The items
        // must be released through the provider before that reference is dropped.
        if (mTBLNativeUnit != null) {
            mTBLNativeUnit.clear();
            mTBLNativeUnit = null;
        }

        mTBLHomePageListener = null;

        ArrayList<TBLHomePageItem> tblHomePageItemsList = mTBLHomePageDataProvider.getAllHomePageItemsForPageUnit(this);
        for (TBLHomePageItem tblHomePageItem : tblHomePageItemsList) {
            tblHomePageItem.clear();
        }
        mTBLHomePageDataProvider.clearHomePageItemsForUnitFromCache(mUnitName, tblHomePageItemsList);
        mTBLHomePageDataProvider = null;

        mTBLNativeListener = null;
    }

    /**
     * Decides whether a list position is served by this unit. The start index must be set, and the
     * global config must select the relative slot for this unit name.
     */
    public boolean shouldPositionBeSwapped(TBLHomePageConfig globalConfig, int absolutePosition) {

        // As in getHomePageItem, no position is swapped while the start index is unset.
        if (mStartPositionIndex == null) {
            return false;
        }
        int relativePosition = absolutePosition - mStartPositionIndex;

        if (!globalConfig.shouldWeSwapPosition(mUnitName, relativePosition)) {
            return false;
        }

        switch (mFetchingStatus.get()) {
            // While a request is pending or not yet started, selected slots are still reported as
            // swappable, so they stay reserved for content that is still loading.
            case FETCHING_STATE.PENDING_REQUEST:
            case FETCHING_STATE.INIT:
                return true;

            case FETCHING_STATE.COMPLETED:
                // Once the fetch has completed, a slot counts only if the provider has an item for
                // it and that item has a recommendation set. A FAILURE state falls to the default
                // and never swaps.
                TBLHomePageItem homePageItem = mTBLHomePageDataProvider.getHomePageItem(relativePosition, this);
                return homePageItem != null && homePageItem.isRecommendationSet();

            default:
                return false;
        }
    }

    /**
     * Later calls do nothing until the next successful fetch resets the flag.
     */
    public void sendDuplicationEvent(String position) {
        if(!mDuplicationWasSend) {
            mDuplicationWasSend = true;
            mHomePageEventsHelper.sendDuplicationEvent(position, mLastRequestId, mViewId);
        }
    }

    private String getFetchStateAsString(@FETCHING_STATE int fetchingStatus) {
        switch (fetchingStatus) {
            case FETCHING_STATE.INIT:
                return "INIT";
            case FETCHING_STATE.PENDING_REQUEST:
                return "PENDING_REQUEST";
            case FETCHING_STATE.COMPLETED:
                return "COMPLETED";
            case FETCHING_STATE.FAILURE:
                return "FAILURE";
            default:
                return "UNKNOWN";
        }
    }

    private String extractRequestIdFromResponse(TBLRecommendationsResponse tblRecommendationsResponse, String placementName) {
        Map<String, TBLPlacement> placementsMap = tblRecommendationsResponse.getPlacementsMap();
        TBLPlacement tblPlacement = placementsMap.get(placementName);
        // An empty id is returned when the response has no placement under this unit's placement
        // name.
        if (tblPlacement == null) {
            return "";
        }
        return tblPlacement.getRequestId();
    }

    private void setRequestId(String requestId) {
        mLastRequestId = requestId;
    }

    protected String getRequestId() {
        return mLastRequestId;
    }

}
