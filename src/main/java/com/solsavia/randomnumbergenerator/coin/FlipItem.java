/*
 * Holds one coin flip: its random id, which side came up (0 is tails, any other value heads), and
 * whether it is selected in the history list. It is written to and read from a Parcel so
 * CoinFragment can keep the history across recreation. Equality, hashing and ordering all rest on
 * the id alone.
 */
package com.solsavia.randomnumbergenerator.coin;

import android.os.Parcel;
import android.os.Parcelable;

public class FlipItem implements Parcelable, Comparable<FlipItem> {

  private boolean selected;
  private String itemId;
  private final String simpleName;
  private int side;

  public FlipItem() {
    this.simpleName = FlipItem.class.getSimpleName();
    this.itemId = "";
    this.side = 0;
    this.selected = false;
  }

  /**
   * Reads the fields in the exact order writeToParcel writes them: id, then side, then the
   * selected flag.
   */
  public FlipItem(Parcel in) {
    this.simpleName = FlipItem.class.getSimpleName();
    this.itemId = in.readString();
    this.side = in.readInt();

    boolean[] selectedArray = new boolean[1];
    in.readBooleanArray(selectedArray);
    this.selected = selectedArray[0];
  }

  public static final Parcelable.Creator<FlipItem> CREATOR = new Parcelable.Creator() {

    @Override
    public FlipItem createFromParcel(Parcel parcel) {
      return this.fromParcel(parcel);
    }

    public FlipItem fromParcel(Parcel parcel) {
      return new FlipItem(parcel);
    }

    @Override
    public FlipItem[] newArray(int size) {
      return this.createArray(size);
    }

    public FlipItem[] createArray(int size) {
      throw new UnsupportedOperationException();
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.itemId);
    parcel.writeInt(this.side);
    // The flag travels as a one-element boolean array, which the Parcel constructor unpacks into a
    // fresh array.
    parcel.writeBooleanArray(new boolean[]{this.selected});
  }

  public String getId() {
    return this.itemId;
  }

  public void setId(String id) {
    this.itemId = id;
  }

  public boolean isSelected() {
    return this.selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public int getSide() {
    return this.side;
  }

  public void setSide(int side) {
    this.side = side;
  }

  @Override
  public String toString() {
    // Only 0 prints Tails; every other side value prints Heads.
    if (this.side == 0) {
      return "Tails";
    } else {
      return "Heads";
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (this.getClass() != obj.getClass()) return false;
    FlipItem other = (FlipItem) obj;
    if (!this.itemId.equals(other.getId())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the id only, which keeps it consistent with equals.
    return this.itemId.hashCode();
  }

  @Override
  public int compareTo(FlipItem otherItem) {
    // Orders by the id string, so sorting follows the random ids rather than the order of the
    // flips.
    return this.itemId.compareTo(otherItem.getId());
  }
}
