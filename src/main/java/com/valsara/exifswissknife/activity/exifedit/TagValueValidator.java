/*
 * Checks whether a user-entered string is acceptable for an editable metadata tag. isValidTagValue
 * looks the tag up in MetadataTags and rejects unknown tags. It throws for tags that are not
 * writable. Otherwise it uses the tag's count value to pick one checker: a list of localized
 * strings from MetadataValueTable, a date, time or date-time format, an integer or floating range,
 * a degrees/minutes/seconds GPS form, or no check at all. The checkers share the precompiled regex
 * patterns held in static fields and exposed through getters, and the private constructor leaves
 * INSTANCE as the only instance.
 */
package com.valsara.exifswissknife.activity.exifedit;

import android.content.Context;
import android.util.Log;

import app.exiftool.MetadataTags;
import app.exiftool.MetadataValueTable;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TagValueValidator {

    public static final TagValueValidator INSTANCE = new TagValueValidator();
    /**
     * The first group captures the text before one optional space-separated suffix, so "42 mm"
     * yields "42". A value containing two or more spaces does not match, and a leading space
     * leaves the first group empty.
     */
    public static final Pattern textPattern = Pattern.compile("^(\\S*?)( \\S*)?$");
    /**
     * Matches only fractions with numerator 1, such as "1/250"; the float checks accept these
     * without any range test.
     */
    public static final Pattern rationalPattern = Pattern.compile("^1/(\\d*)$");
    /**
     * Date and time separated by one space, each written as three colon-separated fields. An
     * optional suffix may follow: a fraction, "Z" or a "+" offset, as in "2021:07:04 13:05:09.5".
     */
    public static final Pattern dateTimePattern = Pattern.compile("^(\\d{4}:\\d{2}:\\d{2}) (\\d{2}:\\d{2}:\\d{2})(\\.\\d*|Z|\\+.*)?$");
    public static final Pattern datePattern = Pattern.compile("^(\\d{4}:\\d{2}:\\d{2})$");
    public static final Pattern timePattern = Pattern.compile("^(\\d{2}:\\d{2}:\\d{2})(\\.\\d*|\\+.*)?$");
    /**
     * Degrees, minutes and seconds, where the seconds must contain a decimal point, e.g. 12 deg
     * 30' 15.5"; each digit run may be empty.
     */
    public static final Pattern gpsPattern = Pattern.compile("^(\\d*) deg (\\d*)\' (\\d*\\.\\d*)\"$");

    private TagValueValidator() {
    }

    /**
     * Accepts only a full YYYY:MM:DD match with year 1900–2100, month 1–12 and day 1–31. A number
     * that fails to parse falls through to false.
     */
    private final boolean isValidDate(String value) {
        Matcher matcher = datePattern.matcher(value);
        if (matcher.matches()) {
            String group = matcher.group(1);
            if (group != null) {
                List<String> parts = StringsKt.split(group, new String[]{":"}, false, 0);
                if (parts.size() != 3) {
                    return false;
                }
                try {
                    int year = Integer.parseInt(parts.get(0));
                    if (1900 > year || 2100 < year) {
                        return false;
                    }
                    int month = Integer.parseInt(parts.get(1));
                    if (1 > month || 12 < month) {
                        return false;
                    }
                    int day = Integer.parseInt(parts.get(2));
                    return 1 <= day && 31 >= day;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Applies the isValidDate ranges to the first group, then hour 0–23, minute 0–59 and second
     * 0–59 to the second group. The optional suffix is matched by the pattern but never examined.
     */
    private final boolean isValidDateTime(String value) {
        Matcher matcher = dateTimePattern.matcher(value);
        if (matcher.matches()) {
            String group = matcher.group(1);
            if (group != null) {
                List<String> dateParts = StringsKt.split(group, new String[]{":"}, false, 0);
                if (dateParts.size() != 3) {
                    return false;
                }
                try {
                    int year = Integer.parseInt(dateParts.get(0));
                    if (1900 > year || 2100 < year) {
                        return false;
                    }
                    int month = Integer.parseInt(dateParts.get(1));
                    if (1 > month || 12 < month) {
                        return false;
                    }
                    int day = Integer.parseInt(dateParts.get(2));
                    if (1 > day || 31 < day) {
                        return false;
                    }
                    String timeGroup = matcher.group(2);
                    if (timeGroup != null) {
                        List<String> timeParts = StringsKt.split(timeGroup, new String[]{":"}, false, 0);
                        if (timeParts.size() != 3) {
                            return false;
                        }
                        try {
                            int hour = Integer.parseInt(timeParts.get(0));
                            if (hour < 0 || 23 < hour) {
                                return false;
                            }
                            int minute = Integer.parseInt(timeParts.get(1));
                            if (minute < 0 || 59 < minute) {
                                return false;
                            }
                            int second = Integer.parseInt(timeParts.get(2));
                            return second >= 0 && 59 >= second;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Only the degrees group is range-checked: 0–90 when the tag name contains "latitude" in any
     * letter case, otherwise 0–180. So 95 degrees fails for a latitude tag but passes for any
     * other tag. An empty degrees run makes parseInt throw, which is caught and returns false.
     */
    private final boolean isValidGpsCoordinate(String value, String tag) {
        Matcher matcher = gpsPattern.matcher(value);
        if (matcher.matches()) {
            try {
                String group = matcher.group(1);
                Intrinsics.checkNotNullExpressionValue(group, "matcher.group(1)");
                int degrees = Integer.parseInt(group);
                if (StringsKt.contains(tag, "latitude", true)) {
                    if (degrees < 0 || 90 < degrees) {
                        return false;
                    }
                } else if (degrees < 0 || 180 < degrees) {
                    return false;
                }
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Parses the first token with toIntOrNull, so non-numeric text or a number outside the int
     * range returns false. Unsigned sizes reject negatives. 8 bits requires |n| < 256 and 16 bits
     * requires |n| < 65536, so "300" fails at 8 bits but passes at 16. 32 bits adds no bound
     * beyond int parsing, and any other size throws.
     */
    private final boolean isValidIntegerValue(String value, int bits, boolean signed) {
        Matcher matcher = textPattern.matcher(value);
        if (!matcher.matches()) {
            return false;
        }
        String group = matcher.group(1);
        if (group != null) {
            Integer number = StringsKt.toIntOrNull(group);
            if (number != null) {
                int intValue = number.intValue();
                if (!signed && intValue < 0) {
                    return false;
                }
                if (bits == 8) {
                    if (Math.abs(intValue) >= 256) {
                        return false;
                    }
                } else if (bits != 16) {
                    if (bits != 32) {
                        throw new IllegalStateException("Invalid size: " + bits);
                    }
                } else if (Math.abs(intValue) >= 65536) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Resolves each resource id in the current locale and requires exact equality, so the user
     * must enter the displayed text verbatim; an empty array returns false.
     */
    private final boolean matchesAnyResource(Context context, String tagValue, Integer[] resourceIds) {
        for (Integer resourceId : resourceIds) {
            String text = context.getString(resourceId.intValue());
            Intrinsics.checkNotNullExpressionValue(text, "context.getString(value)");
            if (Intrinsics.areEqual(text, tagValue)) {
                return true;
            }
        }
        return false;
    }

    public final Pattern getDatePattern() {
        return datePattern;
    }

    public final Pattern getDateTimePattern() {
        return dateTimePattern;
    }

    public final Pattern getGpsPattern() {
        return gpsPattern;
    }

    public final Pattern getRationalPattern() {
        return rationalPattern;
    }

    public final Pattern getTextPattern() {
        return textPattern;
    }

    public final Pattern getTimePattern() {
        return timePattern;
    }

    /**
     * The empty string is valid for every tag and is accepted before any lookup, so a field can
     * always be cleared. Unknown tags are logged and rejected. IllegalArgumentException is thrown
     * for a non-writable tag, a count of 0, a count with no branch, and a -1 tag with no
     * MetadataValueTable entry, so callers should pass only tags they offer for editing.
     */
    public final boolean isValidTagValue(Context context, String tag, String tagValue) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(tagValue, "tagValue");
        if (Intrinsics.areEqual(tagValue, "")) {
            return true;
        }
        MetadataTags.TagInfo tagInfo = MetadataTags.getTags().get(tag);
        if (tagInfo == null) {
            Log.e("ExifTagValueValidation", tag + " not found! BUG??");
            return false;
        } else if (tagInfo.isWritable()) {
            switch (tagInfo.getCount()) {
                case -1:
                    Integer[] resourceIds = MetadataValueTable.getValuesByTag().get(tag);
                    if (resourceIds != null) {
                        return matchesAnyResource(context, tagValue, resourceIds);
                    }
                    throw new IllegalArgumentException("BUG: Multiple values of " + tag + " not found");
                case 0:
                    throw new IllegalArgumentException("IGNORED type of " + tag + " is invalid");
                case 1:
                    return isValidDate(tagValue);
                case 2:
                    return isValidTime(tagValue);
                case 3:
                    return isValidDateTime(tagValue);
                case 4:
                case 5:
                case 20:
                    return acceptAny(tagValue);
                case 6:
                    return isValidIntegerValue(tagValue, 8, false);
                case 7:
                    return isValidIntegerValue(tagValue, 8, true);
                case 8:
                    return isValidIntegerValue(tagValue, 16, false);
                case 9:
                    return isValidIntegerValue(tagValue, 16, true);
                case 10:
                case 12:
                    return isValidIntegerValue(tagValue, 32, false);
                case 11:
                    return isValidIntegerValue(tagValue, 32, true);
                case 13:
                    return isValidFloatValue(tagValue, 32, true);
                case 14:
                case 15:
                case 17:
                case 19:
                    return isValidFloatValue(tagValue, 64, true);
                case 16:
                    return isValidFloatValue(tagValue, 32, false);
                case 18:
                    return isValidFloatValue(tagValue, 64, false);
                case 21:
                    return isValidGpsCoordinate(tagValue, tag);
                default:
                    throw new IllegalArgumentException("Unknown exif type for " + tag);
            }
        } else {
            throw new IllegalArgumentException("Tag " + tag + " is not editable");
        }
    }

    /**
     * A 1/n fraction passes at once, whatever the sign and size flags. Otherwise the first token
     * is parsed as a double. Unsigned sizes reject negatives, 32 bits requires |x| <
     * Float.MAX_VALUE, 64 bits accepts any parsed double, and other sizes throw. For example,
     * "-2.5" fails when unsigned but passes when signed.
     */
    private final boolean isValidFloatValue(String value, int bits, boolean signed) {
        if (rationalPattern.matcher(value).matches()) {
            return true;
        }
        Matcher matcher = textPattern.matcher(value);
        if (!matcher.matches()) {
            return false;
        }
        String group = matcher.group(1);
        if (group != null) {
            Double number = StringsKt.toDoubleOrNull(group);
            if (number != null) {
                double doubleValue = number.doubleValue();
                if (!signed && doubleValue < 0.0d) {
                    return false;
                }
                if (bits == 32) {
                    return Math.abs(doubleValue) < Float.MAX_VALUE;
                } else if (bits == 64) {
                    return true;
                } else {
                    throw new IllegalStateException("Invalid size: " + bits);
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Serves the counts whose values are not checked; the argument is ignored.
     */
    private final boolean acceptAny(String value) {
        return true;
    }

    /**
     * Uses the same hour 0–23, minute 0–59 and second 0–59 rule as the time part of
     * isValidDateTime. A fraction or "+" suffix is allowed but not examined, and unlike the
     * date-time form, "Z" does not match here.
     */
    private final boolean isValidTime(String value) {
        Matcher matcher = timePattern.matcher(value);
        if (matcher.matches()) {
            String group = matcher.group(1);
            if (group != null) {
                List<String> parts = StringsKt.split(group, new String[]{":"}, false, 0);
                if (parts.size() != 3) {
                    return false;
                }
                try {
                    int hour = Integer.parseInt(parts.get(0));
                    if (hour < 0 || 23 < hour) {
                        return false;
                    }
                    int minute = Integer.parseInt(parts.get(1));
                    if (minute < 0 || 59 < minute) {
                        return false;
                    }
                    int second = Integer.parseInt(parts.get(2));
                    return second >= 0 && 59 >= second;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return false;
    }
}
