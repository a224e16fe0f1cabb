/*
 * Pairs each WtInsightItem constant with an enum constant and provides a reverse lookup from item
 * to category.
 */
package com.belronor.wtinsight;

import androidx.annotation.Nullable;

enum WxWtInsightCategory {
    CURRENTS(WtInsightItem.CURRENTS),
    HOURLY(WtInsightItem.HOURLY),
    DAY_PARTS(WtInsightItem.DAY_PARTS),
    SEVEN_DAY(WtInsightItem.SEVEN_DAY),
    WEEKEND(WtInsightItem.WEEKEND);

    final WtInsightItem item;
    WxWtInsightCategory(final WtInsightItem item) {
        this.item = item;
    }

    @Nullable
    static WxWtInsightCategory valueOf(final WtInsightItem item) {
        for(WxWtInsightCategory category : values()) {
            if (category.item == item) {
                return category;
            }
        }
        return null;
    }
}
