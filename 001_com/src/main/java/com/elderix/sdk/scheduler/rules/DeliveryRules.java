/*
 * Static checks that decide whether an ad may be served. shouldSkip combines exclusion, deadline,
 * minimum interval since last shown, impression cap, remaining quota, click-ratio pacing, pacing
 * blocks and segment filtering, and returns true when any of them rejects the ad. isDeliverable
 * requires an active, READY ad and reuses the count and segment checks without the time-based
 * ones. isInSchedule checks day and hour windows plus the start and end range, and hasMatchingTag
 * checks tag groups. A value of -1 means no limit for the cap, quota and deadline.
 */
package com.elderix.sdk.scheduler.rules;

import com.elderix.sdk.model.Ad;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

public class DeliveryRules {
    private static boolean isActive(Ad ad) {
        if (ad == null || !ad.isActive()) return false;
        return true;
    }

    /**
     * For example, last shown at 10,000 ms, now 12,000 ms and an interval of 5,000 ms: 2,000 <
     * 5,000, so the ad is still inside the interval and gets skipped.
     */
    private static boolean isWithinInterval(Ad ad, long now, long requestInterval) {
        return now - ad.getLastShownTime() < requestInterval;
    }

    private static boolean isImpressionCapReached(Ad ad) {
        int impressionCap = ad.getImpressionCap();
        // With a cap of 3, the third impression reaches it; a cap of -1 never does.
        return impressionCap != -1 && ad.getImpressionCount() >= impressionCap;
    }

    private static boolean hasRemainingQuota(Ad ad) {
        int allowedImpressions = ad.getAllowedImpression();
        // -1 means unlimited; 0 means the quota is used up.
        return allowedImpressions == -1 || allowedImpressions > 0;
    }

    /**
     * Adding one to both counts avoids dividing by zero. With 0 clicks and 9 impressions the ratio
     * is 1/10 = 0.1, which is below a target of 0.2, so this returns true and the ad is held back.
     * Unlike isBlockedAt, this expects getPacingRule to be non-null.
     */
    private static boolean isBelowTargetRatio(Ad ad) {
        int clickCount = ad.getClickCount();
        double targetRatio = ad.getPacingRule().getTargetRatio();
        return (double) (1 + clickCount) / (double) (1 + ad.getImpressionCount()) < targetRatio;
    }

    private static boolean isBlockedAt(Ad ad, long now) {
        return ad.getPacingRule() != null ? ad.getPacingRule().isBlockedAt(now) : false;
    }

    private static boolean isPastDeadline(Ad ad, long now) {
        if (ad.getSchedule() == null) return false;

        long deadline = ad.getSchedule().getDeadline();
        return deadline != -1 && now > deadline;
    }

    public static boolean shouldSkip(Ad ad, long now, long requestInterval, int segment) {
        // The checks short-circuit in order. isAllowedSegment also returns false for an inactive
        // ad, so inactive ads are skipped through the last check.
        if (ad.isExcluded()
                || isPastDeadline(ad, now)
                || isWithinInterval(ad, now, requestInterval)
                || isImpressionCapReached(ad)
                || !hasRemainingQuota(ad)
                || isBelowTargetRatio(ad)
                || isBlockedAt(ad, now)
                || !isAllowedSegment(ad, segment))
            return true;
        return false;
    }

    public static boolean isInSchedule(Ad ad, long now) {
        if (!isActive(ad)) return false;

        int dayOfWeek = 0, hourOfDay = 0;

        // getSchedule is used without a null check here, unlike in isPastDeadline.
        if (!ad.getSchedule().isLocalTime()) {
            int hours = ad.getSchedule().getTimeOffset();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTimeInMillis(now);

            // DAY_OF_WEEK is 1 for Sunday whatever day the locale's week starts on, so subtracting
            // 1 makes Sunday 0, which matches Date.getDay in the local branch. The offset can push
            // the hour past a day boundary: 23:00 GMT with +3 gives 26, which becomes 02:00 the
            // next day.
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            hourOfDay = calendar.get(Calendar.HOUR_OF_DAY) + hours;
            if (hourOfDay < 0) {
                dayOfWeek--;
                hourOfDay += 24;
            } else if (hourOfDay >= 24) {
                dayOfWeek++;
                hourOfDay -= 24;
            }
            // Wrap example: Saturday (6) at 22:00 GMT with +3 gives hour 25, so hour 1 on day 7,
            // which wraps to 0 (Sunday). Sunday at 01:00 with -5 gives -4, so 20:00 on day -1,
            // which wraps to 6 (Saturday).
            if (dayOfWeek < 0) {
                dayOfWeek += 7;
            } else if (dayOfWeek > 6) {
                dayOfWeek -= 7;
            }
        } else {
            // Uses the device's default time zone; Date.getDay also counts Sunday as 0.
            Date date = new Date(now);
            hourOfDay = date.getHours();
            dayOfWeek = date.getDay();
        }

        if (!ad.isAllowedAt(dayOfWeek, hourOfDay))
            return false;

        // The start time is inclusive and the end time exclusive.
        return ad.getStartTime() <= now && ad.getEndTime() > now;
    }

    public static boolean isAllowedSegment(Ad ad, int segment) {
        if (!isActive(ad)) return false;

        Set<Integer> allowedDays = ad.getSchedule().getAllowedDays();
        Set<Integer> blockedDays = ad.getSchedule().getBlockedDays();

        // allowedDays takes precedence over blockedDays; when both are null every segment passes.
        // With allowedDays {1, 2}, segment 3 is rejected.
        return allowedDays != null ? allowedDays.contains(segment) : (blockedDays != null ? !blockedDays.contains(segment):true);
    }

    public static boolean hasMatchingTag(Ad ad, Set<String> activeTags) {
        Ad.TagRule tagRule = ad.getTagRule();
        // An empty rule matches everything. Otherwise groups are ORed and the tags within a group
        // are ANDed: groups [[a, b], [c]] with active tags {c} match through the second group.
        if (tagRule.getGroups().length == 0) return true;

        for (Ad.TagRule.TagGroup tagGroup : tagRule.getGroups()) {
            boolean matched = true;
            for (String tagName : tagGroup) {
                if (!activeTags.contains(tagName)) {
                    matched = false;
                    break;
                }
            }

            if (matched) return true;
        }

        return false;
    }

    public static boolean isDeliverable(Ad ad, int segment) {
        if (!isActive(ad))
            return false;

        // READY is the state Scheduler.onProfileReady passes to updateProfileState.
        if (ad.getStatus() != Ad.CampaignStatus.READY)
            return false;

        if (ad.isExcluded())
            return false;

        if (isImpressionCapReached(ad) || !hasRemainingQuota(ad) || isBelowTargetRatio(ad))
            return false;

        if (!isAllowedSegment(ad, segment))
            return false;

        return true;
    }
}
