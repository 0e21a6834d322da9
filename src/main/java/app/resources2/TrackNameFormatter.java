/*
 * Builds a readable name for a media3 track Format from string resources. getTrackName sorts the
 * track into video (2), audio (1) or other, then passes the pieces for that type to joinNonEmpty.
 * That method drops empty pieces and joins the rest through the itemListFormat resource. If every
 * piece is empty, it falls back to the raw language code or an unknown-track string.
 */
package app.resources2;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

public class TrackNameFormatter implements TrackNameProvider {

    private final Resources resources;

    public TrackNameFormatter(Resources resources) {
        // A null Resources is rejected here, so every later getString has a handle.
        this.resources = (Resources) Assertions.checkNotNull(resources);
    }

    /**
     * Counts of 6 and 7 share one label, and any other positive count such as 3, 5 or 9 gets the
     * generic one. A count below 1 gives an empty string, which joinNonEmpty drops.
     */
    private String getChannelLabel(Format format) {
        int channels = format.channelCount;
        if (channels == -1 || channels < 1) {
            return "";
        }
        switch (channels) {
            case 1:
                return resources.getString(StringIds.channelsMono);
            case 2:
                return resources.getString(StringIds.channelsStereo);
            case 6:
            case 7:
                return resources.getString(StringIds.channelsSixOrSeven);
            case 8:
                return resources.getString(StringIds.channelsEight);
            default:
                return resources.getString(StringIds.channelsOther);
        }
    }

    /**
     * Divides bits per second by one million as a float, so 2500000 becomes 2.5.
     */
    private String getBitrateLabel(Format format) {
        int bitrate = format.bitrate;
        return bitrate == -1
            ? ""
            : resources.getString(StringIds.bitrateFormat, bitrate / 1000000f);
    }

    private String getLabelOrEmpty(Format format) {
        return !TextUtils.isEmpty(format.label) ? format.label : "";
    }

    /**
     * The format's own label is used only when the language name and role labels are both empty.
     */
    private String buildDescription(Format format) {
        String languageName = getLanguageName(format);
        String roleLabel    = getSelectionLabel(format);
        String combined     = joinNonEmpty(languageName, roleLabel);
        return !TextUtils.isEmpty(combined) ? combined : getLabelOrEmpty(format);
    }

    /**
     * The code und counts as no language. The first code point is upper-cased in the display
     * locale, which also covers a first character outside the Basic Multilingual Plane.
     */
    private String getLanguageName(Format format) {
        String lang = format.language;
        if (TextUtils.isEmpty(lang) || "und".equals(lang)) return "";
        Locale locale = Locale.forLanguageTag(lang);
        Locale displayLocale = Util.getDefaultDisplayLocale();
        String name = locale.getDisplayName(displayLocale);
        if (TextUtils.isEmpty(name)) return "";
        try {
            int firstBreak = name.offsetByCodePoints(0, 1);
            name = name.substring(0, firstBreak).toUpperCase(displayLocale) + name.substring(firstBreak);
        } catch (IndexOutOfBoundsException ignore) {
        }
        return name;
    }

    private String getResolutionLabel(Format format) {
        int w = format.width;
        int h = format.height;
        return (w == -1 || h == -1)
            ? ""
            : resources.getString(StringIds.resolutionFormat, w, h);
    }

    // Builds the label from the role flag bits 0x2, 0x4, 0x8 and 0x440.
    private String getSelectionLabel(Format format) {
        // Labels join in the fixed order alternate, supplementary, commentary, caption. Either bit
        // of 0x440 adds the caption label once.
        String label = "";
        if ((format.roleFlags & 2) != 0) {
            label = resources.getString(StringIds.roleAlternate);
        }
        if ((format.roleFlags & 4) != 0) {
            label = joinNonEmpty(label, resources.getString(StringIds.roleSupplementary));
        }
        if ((format.roleFlags & 8) != 0) {
            label = joinNonEmpty(label, resources.getString(StringIds.roleCommentary));
        }
        if ((format.roleFlags & 0x440) != 0) {
            label = joinNonEmpty(label, resources.getString(StringIds.roleCaption));
        }
        return label;
    }

    // Returns 2 for video, 1 for audio and -1 when the type is unknown.
    private static int getTrackType(Format format) {
        // The sample MIME type wins, then codecs (video before audio), then dimensions, then
        // channels or sample rate. A MIME-derived type other than -1 is returned unchanged and
        // reaches getTrackName's last branch.
        int typeFromMime = MimeTypes.getTrackType(format.sampleMimeType);
        if (typeFromMime != -1) return typeFromMime;
        if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) return 2;
        if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) return 1;
        boolean videoBits = format.width != -1 || format.height != -1;
        if (videoBits) return 2;
        boolean audioBits = format.channelCount != -1 || format.sampleRate != -1;
        return audioBits ? 1 : -1;
    }

    /**
     * Folds the non-empty tokens left to right, so A, an empty token, B and C give
     * format(format(A, B), C). Every caller passes non-null strings, since length() is called on
     * each token.
     */
    private String joinNonEmpty(String... tokens) {
        String joined = "";
        for (String token : tokens) {
            if (token.length() > 0) {
                if (TextUtils.isEmpty(joined)) {
                    joined = token;
                } else {
                    joined = resources.getString(StringIds.itemListFormat, joined, token);
                }
            }
        }
        return joined;
    }

    @Override
    public String getTrackName(Format format) {
        int trackType = getTrackType(format);
        String name;
        if (trackType == 2) {
            name = joinNonEmpty(
                getSelectionLabel(format),
                getResolutionLabel(format),
                getBitrateLabel(format)
            );
        } else if (trackType == 1) {
            name = joinNonEmpty(
                buildDescription(format),
                getChannelLabel(format),
                getBitrateLabel(format)
            );
        } else {
            name = buildDescription(format);
        }
        // Example: a track with language und and nothing else gets languageFallbackFormat with
        // und, because getLanguageName drops that code.
        if (name.length() == 0) {
            String lang = format.language;
            name = (lang == null || lang.trim().isEmpty())
                ? resources.getString(StringIds.unknownTrack)
                : resources.getString(StringIds.languageFallbackFormat, lang);
        }
        return name;
    }
}
