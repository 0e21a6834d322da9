/*
 * Holds one embedded picture from media metadata as immutable fields and moves it between three
 * forms. A binary block is parsed by read. An Android Parcel is written by writeToParcel and
 * rebuilt by the package-private Parcel constructor through CREATOR. MediaMetadata is filled
 * through populateMediaMetadata. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them. Equality and hashing cover all eight fields and compare the picture
 * bytes by content.
 */
package app.picture;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;

/**
 * A picture metadata entry.
 */
public final class Picture implements Metadata.Entry {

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
    // equals and hashCode call methods on mimeType and description, so these reads are expected to
    // return non-null values.
    this.mimeType = Util.castNonNull(in.readString());
    this.description = Util.castNonNull(in.readString());
    this.width = in.readInt();
    this.height = in.readInt();
    this.colorDepth = in.readInt();
    this.colorCount = in.readInt();
    this.pictureData = Util.castNonNull(in.createByteArray());
  }

  /**
   * Reads the fields in a fixed order, each integer a four-byte big-endian value: type, MIME
   * length, ASCII MIME text, description length, description text, width, height, color depth,
   * color count, data length, then data. For example, a MIME length of 10 followed by image/jpeg
   * yields a mimeType of image/jpeg after normalization.
   */
  public static Picture read(ParsableByteArray reader) {
    int pictureType = reader.readInt();

    String mimeType = androidx.media3.common.MimeTypes.normalizeMimeType(reader.readString(reader.readInt(), StandardCharsets.US_ASCII));

    String description = reader.readString(reader.readInt());

    int width = reader.readInt();
    int height = reader.readInt();
    int colorDepth = reader.readInt();
    int colorCount = reader.readInt();

    int pictureDataSize = reader.readInt();
    // The size comes straight from the stream. A negative value throws NegativeArraySizeException
    // here, and zero gives an empty array.
    byte[] pictureData = new byte[pictureDataSize];
    reader.readBytes(pictureData, 0, pictureDataSize);

    return new Picture(pictureType, mimeType, description, width, height, colorDepth, colorCount, pictureData);
  }

  // Hands the picture data and its type to the builder.
  @Override
  public void populateMediaMetadata(MediaMetadata.Builder output) {
    output.maybeSetArtworkData(pictureData, pictureType);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written to the parcel, so there are no special contents to flag.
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
    // Arrays.equals compares the picture bytes by content, matching Arrays.hashCode in hashCode.
    // Two instances built from separate but identical byte arrays are therefore equal.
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
    // Each field is folded in as 31 * result + value. With pictureType 3, the first step gives 31
    // * 17 + 3 = 530.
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
    // Only the MIME type and description are printed; the picture bytes are left out.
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
