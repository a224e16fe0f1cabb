/*
 * Groups an ordered list of weather samples with a source label and the inherited metadata.
 * Equality, ordering and hashCode derive from hashData, which folds in each sample's hash in list
 * order. Parcelling writes the base data, then the source, then the samples as a typed list, and
 * the private constructor reads them back in that order.
 */
package com.belronor.wtinsight;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class WxWeatherSamples extends BaseWeatherData implements Comparable<WxWeatherSamples>, Parcelable {

  /**
   * Stays "empty" until setAuxData supplies a source.
   */
  String source = "empty";
  /**
   * getList returns this live list, so changes made through it alter hashing and equality.
   */
  final ArrayListEx<WxWeatherSample> samples = new ArrayListEx<>(48);

  public WxWeatherSamples() {
    super();
  }

  /**
   * Copies only the source and metadata; the new object starts with no samples.
   */
  public static WxWeatherSamples cloneAux(@NonNull WxWeatherSamples that) {
    WxWeatherSamples newObj = new WxWeatherSamples();
    newObj.setAuxData(that.getSource(), that.getTime(), that.getLocation(), that.getUnit(), that.getLanguage(), that.debugURL);
    return newObj;
  }

  public void setAuxData(String source, WxTime time, WxLocation location, WxUnit units, WxLanguage language, String debugURL) {
    this.source = source;
    super.setAuxData(time, location, units, language, debugURL);
  }

  public String getSource() {
    return source;
  }

  @Nullable
  public WxWeatherSample get(int idx) {
    return get(idx, null);
  }

  public WxWeatherSample get(int idx, WxWeatherSample def) {
    return ArrayListEx.get(samples, idx, def);
  }

  public WxWeatherSample first(WxWeatherSample def) {
    return samples.first(def);
  }

  public WxWeatherSample last(WxWeatherSample def) {
    return samples.last(def);
  }

  public int size() {
    return samples.size();
  }

  public boolean isEmpty() {
    return samples.isEmpty();
  }

  public boolean add(@Nullable WxWeatherSample item) {
    // Null items are dropped and reported as false.
    return Objects.nonNull(item) && samples.add(item);
  }

  @NonNull
  public ArrayListEx<WxWeatherSample> getList() {
    return samples;
  }

  @Override
  public int compareTo(@NonNull WxWeatherSamples that) {
    return Long.compare(this.hashData(), that.hashData());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof WxWeatherSamples))
      return false;
    WxWeatherSamples that = (WxWeatherSamples) obj;
    return this.compareTo(that) == 0;
  }

  @Override
  public int hashCode() {
    return (int) hashData();
  }

  @Override
  public long hashData() {
    // Order-sensitive: swapping two samples changes the result, so lists with the same items in a
    // different order are not equal.
    long data = super.hashData();
    if (!Objects.isNull(samples))
      for (WxWeatherSample item : samples)
        data = data * 11 + item.hashData();
    return data;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(source);
    dest.writeTypedList(samples);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  private WxWeatherSamples(Parcel in) {
    super();
    super.readFromParcel(in);
    source = in.readString();
    in.readTypedList(samples, WxWeatherSample.CREATOR);
  }

  public static final Creator<WxWeatherSamples> CREATOR = new Creator<WxWeatherSamples>() {
    @Override
    public WxWeatherSamples createFromParcel(Parcel source) {
      return new WxWeatherSamples(source);
    }

    @Override
    public WxWeatherSamples[] newArray(int size) {
      // Throws, so any Parcel call that must build an array of this type fails.
      throw new UnsupportedOperationException("Not allowed to make array of WxWeatherSamples");
    }
  };
}
