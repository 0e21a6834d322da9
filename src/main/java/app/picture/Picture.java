package app.picture;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import n0.y_2;
import n0.z_2;

import q0.A_2;
import q0.N_2;

/**
 * A picture metadata entry.
 */
public final class Picture implements z_2.b_2 {

  /** The type of the picture data. */
  public final int pictureType;

  /** The MIME type of the picture data. */
  public final String mimeType;

  /** A description of the picture. */
  public final String description;

  /** The width of the picture. */
  public final int width;

  /** The height of the picture. */
  public final int height;

  /** The color depth of the picture. */
  public final int colorDepth;

  /** The number of colors used by the picture. */
  public final int colorCount;

  /** The encoded picture data. */
  public final byte[] pictureData;

  /**
   * Creates an instance.
   *
   * @param pictureType See {@link #pictureType}.
   * @param mimeType See {@link #mimeType}.
   * @param description See {@link #description}.
   * @param width See {@link #width}.
   * @param height See {@link #height}.
   * @param colorDepth See {@link #colorDepth}.
   * @param colorCount See {@link #colorCount}.
   * @param pictureData See {@link #pictureData}.
   */
  public Picture(
      int pictureType,
      String mimeType,
      String description,
      int width,
      int height,
      int colorDepth,
      int colorCount,
      byte[] pictureData) {
    this.pictureType = pictureType;
    this.mimeType = mimeType;
    this.description = description;
    this.width = width;
    this.height = height;
    this.colorDepth = colorDepth;
    this.colorCount = colorCount;
    this.pictureData = pictureData;
  }

  /* package */ Picture(Parcel in) {
    this.pictureType = in.readInt();
    this.mimeType = N_2.i(in.readString());
    this.description = N_2.i(in.readString());
    this.width = in.readInt();
    this.height = in.readInt();
    this.colorDepth = in.readInt();
    this.colorCount = in.readInt();
    this.pictureData = N_2.i(in.createByteArray());
  }

  public static Picture read(A_2 reader) {
    int pictureType = reader.q();

    String mimeType = n0.A_2.t(reader.F(reader.q(), StandardCharsets.US_ASCII));

    String description = reader.E(reader.q());

    int width = reader.q();
    int height = reader.q();
    int colorDepth = reader.q();
    int colorCount = reader.q();

    int pictureDataSize = reader.q();
    byte[] pictureData = new byte[pictureDataSize];
    reader.l(pictureData, 0, pictureDataSize);

    return new Picture(pictureType, mimeType, description, width, height, colorDepth, colorCount, pictureData);
  }

  // Hands the picture data and its type to the builder.
  @Override
  public void A(y_2.b_2 output) {
    output.K(pictureData, pictureType);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Picture other = (Picture) o;
    return pictureType == other.pictureType
        && mimeType.equals(other.mimeType)
        && description.equals(other.description)
        && width == other.width
        && height == other.height
        && colorDepth == other.colorDepth
        && colorCount == other.colorCount
        && Arrays.equals(pictureData, other.pictureData);
  }

  @Override
  public int hashCode() {
    int result = 17;
    result = 31 * result + pictureType;
    result = 31 * result + mimeType.hashCode();
    result = 31 * result + description.hashCode();
    result = 31 * result + width;
    result = 31 * result + height;
    result = 31 * result + colorDepth;
    result = 31 * result + colorCount;
    result = 31 * result + Arrays.hashCode(pictureData);
    return result;
  }

  @Override
  public String toString() {
    return "Picture: mimeType=" + mimeType + ", description=" + description;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(pictureType);
    dest.writeString(mimeType);
    dest.writeString(description);
    dest.writeInt(width);
    dest.writeInt(height);
    dest.writeInt(colorDepth);
    dest.writeInt(colorCount);
    dest.writeByteArray(pictureData);
  }

  public static final Parcelable.Creator<Picture> CREATOR =
      new Parcelable.Creator<Picture>() {

        @Override
        public Picture createFromParcel(Parcel in) {
          return new Picture(in);
        }

        @Override
        public Picture[] newArray(int size) {
          return new Picture[size];
        }
      };
}
