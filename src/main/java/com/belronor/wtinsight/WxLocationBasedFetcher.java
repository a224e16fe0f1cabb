/*
 * Extends the fetcher contract for DataT with a location that can be set and read back, possibly
 * as null.
 */
package com.belronor.wtinsight;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface WxLocationBasedFetcher <DataT extends BaseData> extends WxFetcher<DataT> {
    @Nullable WxLocation getLocation();
    void setLocation(@NonNull WxLocation location);
}
