/*
 * Shows network-sync debug numbers in a layout inflated into a caller-given ViewGroup, keeping one
 * view, one SyncOverlayData and one Builder alive as process-wide singletons. A caller gets a
 * reset Builder, sets the fields, calls create() and passes the result to updateOverlay, which
 * stores it in the static mData and rewrites every TextView. The tick-rate and round-trip setters
 * read that stored mData and two static sample counters to fold each new sample into a running
 * mean, so they must run before create() overwrites the shared data object. clearInstance drops
 * the view, the stored data and both counters, so later samples start a new mean.
 */
package com.lanravo.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;

import java.util.Locale;

public class SyncOverlayView extends View {
    private static final String TAG = "SYNC_OVERLAY_VIEW";
    /**
     * Data last shown and the baseline for the running means; null before the first view is built
     * and after clearInstance, in which case the tick and round-trip setters leave the builder
     * defaults in place.
     */
    private static SyncOverlayData mData;
    /**
     * The single overlay view; null until the first getInstance with arguments and again after
     * clearInstance.
     */
    private static SyncOverlayView mInstance;

    // Number of samples in the running averages of tick rate and round trip
    private static int mTickRateUpdateCount = 0;
    /**
     * A counter advances only for a positive sample, so it equals the number of samples folded
     * into the matching mean.
     */
    private static int mRoundTripUpdateCount = 0;

    private final TextView tvServerIp;
    private final TextView tvSleepInterval;
    private final TextView tvTickRate;
    private final TextView tvRoundTrip;
    private final TextView tvGameDataSent;
    private final TextView tvDisconnect;
    private final TextView tvServerTime;

    /**
     * Returns the view only if one was built and not cleared; it never creates one.
     */
    @Nullable
    public static SyncOverlayView getInstance() {
        return mInstance;
    }

    /**
     * Builds the view on the first call only; later calls return the same view and ignore both
     * arguments, so the layout stays in the first ViewGroup given.
     */
    public static SyncOverlayView getInstance(Context context, ViewGroup viewGroup) {
        if(mInstance == null) {
            mInstance = new SyncOverlayView(context, viewGroup);
        }

        return mInstance;
    }

    /**
     * After this, the next getInstance with arguments inflates a new overlay and each running mean
     * begins again from its first sample.
     */
    public static synchronized void clearInstance() {
        mInstance = null;
        mData = null;

        mTickRateUpdateCount = 0;
        mRoundTripUpdateCount = 0;
    }

    private SyncOverlayView(Context context, ViewGroup viewGroup) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        // With attachToRoot true the layout is added to viewGroup and inflate returns viewGroup
        // itself, so the lookups below search the whole group.
        View sync = inflater.inflate(R.layout.sync_debug_overlay, viewGroup, true);

        tvServerIp = (TextView) sync.findViewById(R.id.tvServerIp);
        tvSleepInterval = (TextView) sync.findViewById(R.id.tvSleepInterval);
        tvTickRate = (TextView) sync.findViewById(R.id.tvTickRate);
        tvRoundTrip = (TextView) sync.findViewById(R.id.tvRoundTrip);
        tvGameDataSent = (TextView) sync.findViewById(R.id.tvGameDataSent);
        tvDisconnect = (TextView) sync.findViewById(R.id.tvDisconnect);
        tvServerTime = (TextView) sync.findViewById(R.id.tvServerTime);

        // Starts from an all-default data object (IP shown as N/A, numbers zero) so the first text
        // update has values to format and the first positive samples become the initial means.
        mData = new SyncOverlayData();
        updateOverlayText();
    }

    /**
     * The given object becomes the new baseline for the running means; as TextView setters, the
     * updates must run on the thread that owns these views.
     */
    public synchronized void updateOverlay(final SyncOverlayData data) {
        mData = data;
        updateOverlayText();
    }

    /**
     * Formats with the device locale, so decimal marks follow it; averages get one decimal and
     * last samples none, e.g. avg 25.0 and last 30 render as Tick Rate: 25.0ms (30ms).
     */
    private void updateOverlayText() {
        tvServerIp.setText(String.format(Locale.getDefault(),
            "Server IP: %s", mData.serverIp));
        tvSleepInterval.setText(String.format(Locale.getDefault(),
            "Sleep: %dms", mData.sleepInterval));
        tvTickRate.setText(String.format(Locale.getDefault(),
            "Tick Rate: %.1fms (%.0fms)", mData.avgTickRate, mData.lastTickRate));
        tvRoundTrip.setText(String.format(Locale.getDefault(),
            "RoundTrip: %.1fms (%.0fms)", mData.avgRoundTrip, mData.lastRoundTrip));
        tvGameDataSent.setText(String.format(Locale.getDefault(),
            "Game Data: %dB (%dmsg)", mData.totalGameDataSent, mData.totalMessagesSent));
        tvDisconnect.setText(String.format(Locale.getDefault(),
            "Disc: %d @%.1fs (%.1fs left)", mData.numDisconnects, mData.avgDisconnectTime,
                mData.disconnectTimeLeft));
        tvServerTime.setText(String.format(Locale.getDefault(),
            "Time: %.5fs", mData.serverTime));
    }

    /**
     * Snapshot of the overlay numbers; create() always returns one shared object, so a caller
     * holding an earlier result sees it change on the next create().
     */
    public static class SyncOverlayData {
        private static SyncOverlayData mInstance;

        private String serverIp = "N/A";
        private int sleepInterval;
        private double avgTickRate;
        private double lastTickRate;
        private double avgRoundTrip;
        private double lastRoundTrip;
        private int totalGameDataSent;
        private int totalMessagesSent;
        private int numDisconnects;
        private double avgDisconnectTime;
        private double disconnectTimeLeft;
        private double serverTime;

        /**
         * Used only by the view constructor for the initial all-default data.
         */
        private SyncOverlayData() {
        }

        private SyncOverlayData(Builder builder) {
            serverIp = builder.serverIp;
            sleepInterval = builder.sleepInterval;
            avgTickRate = builder.avgTickRate;
            lastTickRate = builder.lastTickRate;
            avgRoundTrip = builder.avgRoundTrip;
            lastRoundTrip = builder.lastRoundTrip;
            totalGameDataSent = builder.totalGameDataSent;
            totalMessagesSent = builder.totalMessagesSent;
            numDisconnects = builder.numDisconnects;
            avgDisconnectTime = builder.avgDisconnectTime;
            disconnectTimeLeft = builder.disconnectTimeLeft;
            serverTime = builder.serverTime;
        }

        /**
         * Writes every builder field into the shared mInstance rather than into this; create()
         * calls it on mInstance, so both are the same object.
         */
        private void updateInstance(Builder builder) {
            mInstance.serverIp = builder.serverIp;
            mInstance.sleepInterval = builder.sleepInterval;
            mInstance.avgTickRate = builder.avgTickRate;
            mInstance.lastTickRate = builder.lastTickRate;
            mInstance.avgRoundTrip = builder.avgRoundTrip;
            mInstance.lastRoundTrip = builder.lastRoundTrip;
            mInstance.totalGameDataSent = builder.totalGameDataSent;
            mInstance.totalMessagesSent = builder.totalMessagesSent;
            mInstance.numDisconnects = builder.numDisconnects;
            mInstance.avgDisconnectTime = builder.avgDisconnectTime;
            mInstance.disconnectTimeLeft = builder.disconnectTimeLeft;
            mInstance.serverTime = builder.serverTime;
        }

        /**
         * One reused builder; since getInstance resets it, only one build can be in progress at a
         * time.
         */
        public static class Builder {
            private static Builder mBuilder;

            private String serverIp = "N/A";
            private int sleepInterval;
            private double avgTickRate;
            private double lastTickRate;
            private double avgRoundTrip;
            private double lastRoundTrip;
            private int totalGameDataSent;
            private int totalMessagesSent;
            private int numDisconnects;
            private double avgDisconnectTime;
            private double disconnectTimeLeft;
            private double serverTime;

            private Builder() {

            }

            /**
             * Resets every field on each call, so a value not set in this build shows as N/A or
             * zero instead of carrying over from the last build.
             */
            public static Builder getInstance() {
                if(mBuilder == null) {
                    mBuilder = new Builder();
                }

                mBuilder.serverIp = "N/A";
                mBuilder.sleepInterval = 0;
                mBuilder.avgTickRate = 0;
                mBuilder.lastTickRate = 0;
                mBuilder.avgRoundTrip = 0;
                mBuilder.lastRoundTrip = 0;
                mBuilder.totalGameDataSent = 0;
                mBuilder.totalMessagesSent = 0;
                mBuilder.numDisconnects = 0;
                mBuilder.avgDisconnectTime = 0;
                mBuilder.disconnectTimeLeft = 0;
                mBuilder.serverTime = 0;

                return mBuilder;
            }

            public Builder serverIp(String serverIp) {
                this.serverIp = serverIp;

                return this;
            }

            public Builder sleepInterval(int sleepInterval) {
                this.sleepInterval = sleepInterval;

                return this;
            }

            /**
             * Sets the last tick rate and updates the running average tick rate.
             *
             * @param lastTickRate The latest tick rate. A value of zero or less keeps
             *                     the previous tick rate data.
             * @return The Builder to continue creating SyncOverlayData
             */
            public Builder lastTickRate(int lastTickRate) {
                // With no stored data there is no baseline, so the builder keeps the defaults set
                // by getInstance and the counter does not move.
                if (SyncOverlayView.mData == null) {
                    return this;
                }

                // A non-positive sample counts as no new data: both values are copied from what is
                // shown and the counter is not advanced.
                if (lastTickRate <= 0) {
                    this.avgTickRate = SyncOverlayView.mData.avgTickRate;
                    this.lastTickRate = SyncOverlayView.mData.lastTickRate;
                } else {
                    this.lastTickRate = lastTickRate;

                    // A zero mean is taken as no sample yet, so the first sample becomes the mean;
                    // e.g. 20 gives avg 20 and the count becomes 1.
                    if (SyncOverlayView.mData.avgTickRate == 0.0) {
                        this.avgTickRate = lastTickRate;
                    } else {
                        // Get the total time by multiplying the number of times we
                        // updated the tick rate with the average the time, and
                        // then add in the new value of the tick rate.
                        double totalTickRate = (SyncOverlayView.mData.avgTickRate *
                            SyncOverlayView.mTickRateUpdateCount) + lastTickRate;

                        // Example: avg 20 over 1 sample plus a new 30 gives (20*1+30)/2 = 25; a
                        // third sample 40 then gives (25*2+40)/3 = 30.
                        this.avgTickRate = totalTickRate / (SyncOverlayView.mTickRateUpdateCount + 1);
                    }

                    // Advanced only after the mean is computed, because the formula needs the
                    // count of earlier samples.
                    SyncOverlayView.mTickRateUpdateCount++;
                }

                return this;
            }

            /**
             * Sets the last round trip time and updates the running average round trip.
             *
             * @param lastRoundTrip The latest round trip time. A value of zero or less
             *                      keeps the previous round trip data.
             * @return The builder to continue creating the SyncOverlayData
             */
            public Builder lastRoundTrip(int lastRoundTrip) {
                if (SyncOverlayView.mData == null) {
                    return this;
                }

                // Zero or less keeps the shown round trip and its average, with no change to the
                // counter.
                if (lastRoundTrip <= 0) {
                    this.avgRoundTrip = SyncOverlayView.mData.avgRoundTrip;
                    this.lastRoundTrip = SyncOverlayView.mData.lastRoundTrip;
                } else {
                    this.lastRoundTrip = lastRoundTrip;

                    // The first positive sample, e.g. 80, becomes the mean directly.
                    if (SyncOverlayView.mData.avgRoundTrip == 0.0) {
                        this.avgRoundTrip = lastRoundTrip;
                    } else {
                        // Get the total time by multiplying the number of times we
                        // updated the round trip time with the average the time, and
                        // then add in the new value of the round trip time.
                        double totalRoundTrip = (SyncOverlayView.mData.avgRoundTrip *
                            SyncOverlayView.mRoundTripUpdateCount) + lastRoundTrip;

                        // Example: mean 80 over 1 sample plus a new 100 gives (80*1+100)/2 = 90.
                        this.avgRoundTrip = totalRoundTrip / (SyncOverlayView.mRoundTripUpdateCount + 1);
                    }

                    SyncOverlayView.mRoundTripUpdateCount++;
                }

                return this;
            }

            public Builder totalGameDataSent(int totalGameDataSent) {
                this.totalGameDataSent = totalGameDataSent;

                return this;
            }

            public Builder totalMessagesSent(int totalMessagesSent) {
                this.totalMessagesSent = totalMessagesSent;

                return this;
            }

            public Builder numDisconnects(int numDisconnects) {
                this.numDisconnects = numDisconnects;

                return this;
            }

            public Builder avgDisconnectTime(double avgDisconnectTime) {
                this.avgDisconnectTime = avgDisconnectTime;

                return this;
            }

            public Builder disconnectTimeLeft(double disconnectTimeLeft) {
                this.disconnectTimeLeft = disconnectTimeLeft;

                return this;
            }

            public Builder serverTime(double time) {
                this.serverTime = time;

                return this;
            }

            /**
             * The first call allocates the shared data object; later calls overwrite its fields in
             * place and return the same reference.
             */
            public SyncOverlayData create() {
                if(SyncOverlayData.mInstance == null) {
                    SyncOverlayData.mInstance = new SyncOverlayData(this);
                } else {
                    SyncOverlayData.mInstance.updateInstance(this);
                }

                return SyncOverlayData.mInstance;
            }
        }
    }
}
