/*
 * Derives the letters and the background color shown in a member's initials photo. A single
 * instance reads the comma-separated color property when it is built and again on each properties
 * change, and rebuilds the list of allowed hex values each time. Each public call goes through a
 * fresh DefaultInitialsPhotoBuilder. The builder makes initials from the trimmed first and last
 * names, and looks up a member's color in a synchronized per-id cache. On a miss, a ColorPicker
 * maps the member's row id or store stamp time onto the color list. Cached colors stay until
 * resetInitialsColor removes them, and reloading the property does not clear the cache.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.DBData;
import com.daldator.jcms.ui.Color;
import com.daldator.jstore.Stamp;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Management class for initials photo
 * 
 */
class MemberInitialsManager implements JPropertiesListener {

    public static final String REVISION = "$Revision: 130596 $";

    private static final Logger LOGGER = Logger.getLogger(MemberInitialsManager.class);
    private static final Channel CHANNEL = Channel.getChannel();

    private static final String HEXA_COLOR_START_PATTERN = "#";
    protected static final String COLOR_PROP_SEPARATOR = ",";
    public static final String COLORS_PROP = "member.photo.initials.colors";

    /**
     * A Map&lt;Member id, Hexadecimal color&gt;, filled with the colors computed by ColorPicker (entries can be reset)
     */
    protected Map<String, String> colorCacheMap;

    /**
     * Created eagerly when the class loads, so the constructor registers the listener and reads
     * the color property before getInstance first returns it.
     */
    private static final MemberInitialsManager SINGLETON = new MemberInitialsManager();

    /**
     * Hex color strings in property order. initColors replaces the whole list instead of editing
     * it, so a ColorPicker keeps the list it was handed even if the property is reloaded
     * meanwhile.
     */
    private List<String> availableColors;

    private MemberInitialsManager() {
        init();
    }

    public static synchronized MemberInitialsManager getInstance() {
        return SINGLETON;
    }

    private void init() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Initialize " + MemberInitialsManager.class.getSimpleName());
        }
        // Synchronized because builders from concurrent callers read and write it. Keys are member
        // ids.
        colorCacheMap = Collections.synchronizedMap(new HashMap<>());
        // Registering before the first read means every later property change reaches
        // propertiesChange, which rebuilds availableColors.
        CHANNEL.addPropertiesListener(this);
        reloadProperties();
    }

    protected void reloadProperties() {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("reloadProperties");
        }
        initColors();
    }

    @Override
    public void propertiesChange(JProperties props) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("propertiesChange");
        }
        reloadProperties();
    }

    private void initColors() {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("initColors");
        }
        // A missing property yields an empty string and leaves availableColors empty; ColorPicker
        // then returns null for every member.
        String prop = CHANNEL.getProperty(COLORS_PROP, "");
        availableColors = new ArrayList<>();
        if (Util.notEmpty(prop)) {
            // Each token is trimmed and blank tokens are skipped, so '#336699, ,#aabbcc' enables
            // two colors.
            String[] values = Util.split(prop, COLOR_PROP_SEPARATOR);
            for (int i = 0; i < values.length; i++) {
                // Either a hexadecimal color or a Color name
                String colorToken = Util.getString(values[i], "").trim();
                if (Util.isEmpty(colorToken)) {
                    continue;
                }
                // A token starting with '#' is kept verbatim and its hex digits are not checked;
                // any other token must resolve through Color.valueOf.
                if (colorToken.startsWith(HEXA_COLOR_START_PATTERN)) {
                    // A Hexadecimal color
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(MessageFormat.format("Enable hexadecimal color: {0}", colorToken));
                    }
                    availableColors.add(colorToken);
                } else {
                    // A JCMS Color name
                    try {
                        Color color = Color.valueOf(colorToken);
                        if (color != null) {
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace(MessageFormat.format("Enable Daldator color: {0} --> {1}", color.name(),
                                        color.getValue()));
                            }
                            availableColors.add(color.getValue());
                        }
                    } catch (Exception exc) {
                        // An unresolvable name is logged and skipped, so one bad token does not
                        // drop the remaining colors.
                        LOGGER.warn(MessageFormat.format(
                                "Exception while parsing initials photo color for name ''{0}'': {1}. Check property ''{2}''",
                                colorToken, exc.getMessage(), COLORS_PROP));
                    }
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("{0} Daldator colors enabled", Util.getSize(availableColors)));
        }
    }

    /**
     * @param firstName
     *            the firstname of the user
     * @param lastName
     *            the lastname of the user
     * @param locale
     *            optional, by default will be the default channel locale. Used to upper case initials
     * @return a String initials : Jean Dupont -&gt; JD <br />
     *         firstname at index 0 and lastname index 0
     */
    public String getInitials(String firstName, String lastName, Locale locale) {
        return builder().getInitials(firstName, lastName, locale);
    }

    /**
     * Get the initials of a {@link Member}
     */
    public String getInitials(Member member, Locale locale) {
        return builder().getInitials(member, locale);
    }

    /**
     * Manage initials photo colors
     * 
     * @param member
     * @return an hexadecimal hash value to pass to a Color class
     */
    public String getInitialsColor(Member member) {
        return builder().getHexColor(member);
    }

    /**
     * Reset initials photo color of a {@link Member}
     */
    public void resetInitialsColor(Member member) {
        builder().resetHexColor(member);
    }

    protected List<String> getAvailableColors() {
        return availableColors;
    }

    /**
     * Lets the four public operations share one implementation. DefaultInitialsPhotoBuilder is the
     * implementation used here.
     */
    private interface MemberInitialsPhotoBuilder {
        String getInitials(String firstName, String lastName, Locale locale);

        String getInitials(Member member, Locale locale);

        String getHexColor(Member member);

        void resetHexColor(Member member);
    }

    /**
     * Returns a new builder on every call. The builder holds no state of its own and works on the
     * outer colorCacheMap and availableColors.
     */
    private MemberInitialsPhotoBuilder builder() {
        return new DefaultInitialsPhotoBuilder();
    }

    private class DefaultInitialsPhotoBuilder implements MemberInitialsPhotoBuilder {
        @Override
        public String getInitials(String firstName, String lastName, Locale locale) {
            String fname = Util.getString(firstName, "").trim();
            String lname = Util.getString(lastName, "").trim();

            boolean hasFname = fname.length() > 0;
            boolean hasLname = lname.length() > 0;

            // Blank or null names on both sides give null rather than an empty string. With one
            // name only a single letter is returned, e.g. first name 'jean' and no last name gives
            // 'J'.
            if (!hasFname && !hasLname) {
                return null;
            }

            StringBuilder initials = new StringBuilder();
            if (hasFname) {
                initials.append(fname.charAt(0));
            }
            if (hasLname) {
                initials.append(lname.charAt(0));
            }
            // Upper-casing depends on the locale, so the same letters can come out differently per
            // locale. A null locale falls back to the channel's locale.
            Locale loc = locale != null ? locale : CHANNEL.getLocale();
            return initials.toString().toUpperCase(loc);
        }

        @Override
        public String getInitials(Member mbr, Locale locale) {
            // The member's getName() serves as the last name, and a null member gives null.
            return mbr != null ? getInitials(mbr.getFirstName(), mbr.getName(), locale) : null;
        }

        @Override
        public String getHexColor(Member mbr) {
            if (mbr == null) {
                return null;
            }
            // A member without an id is neither looked up nor cached, so its color is recomputed
            // on every call.
            String mid = JcmsUtil.getId(mbr);
            String color = null;
            if (Util.notEmpty(mid)) {
                color = colorCacheMap.get(mid);
            }
            // On a miss a picker is built from the current color list. A null pick is stored too,
            // but the next call treats it as a miss and picks again.
            if (Util.isEmpty(color)) {
                ColorPicker colorPicker = new ColorPicker(mbr);
                colorPicker.setAvailableColors(getAvailableColors());
                color = colorPicker.getHexColor();
            }
            if (Util.notEmpty(mid)) {
                colorCacheMap.put(mid, color);
            }
            return color;
        }

        @Override
        public void resetHexColor(Member mbr) {
            if (mbr == null) {
                return;
            }
            String mid = JcmsUtil.getId(mbr);
            // Only the cache entry is dropped, so the next getHexColor recomputes the color from
            // the current color list.
            colorCacheMap.remove(mid);
        }
    }

    /**
     * A {@link Member} is "bound" to a Color, derived from its row id or its store stamp. The Color is then kept in
     * cache.
     */
    private static class ColorPicker {

        private Member member;

        private List<String> availableColors;

        private String hexColor;

        /**
         * -1 means not computed yet. The value stays -1 for members that are not persisted, and
         * getInternalColor then returns null when several colors exist.
         */
        private int colorIndex = -1;

        public ColorPicker(Member member) {
            this.member = member;
        }

        String getHexColor() {
            if (Util.isEmpty(this.hexColor)) {
                this.hexColor = getInternalColor();
            }
            return this.hexColor;
        }

        private String getInternalColor() {
            List<String> aColors = this.getAvailableColors();
            if (aColors != null && aColors.size() > 0) {
                // This check runs only when colors are configured. A disabled account then gets
                // the grey whether or not that grey is in the list.
                if (member != null && member.isAccount() && member.isDisabled()) {
                    // Disabled accounts always get a neutral grey
                    return Color.GREY_NEUTRAL_DARK.getValue();
                }
                int res = 0;
                // With a single configured color every member shares it, and no id or stamp is
                // read.
                if (aColors.size() == 1) {
                    res = 0;
                } else if (aColors.size() > 1) {
                    res = this.getColorIndex();
                }
                // The bounds check also rejects a negative index, which the remainder in
                // getColorIndex produces for a negative source value.
                return res >= 0 && aColors.size() > res ? aColors.get(res) : null;
            }
            return null;
        }

        private void setAvailableColors(List<String> availableColors) {
            this.availableColors = availableColors;
        }

        private List<String> getAvailableColors() {
            return this.availableColors;
        }

        private int getAvailableColorsCount() {
            return Util.getSize(this.getAvailableColors());
        }

        /**
         * @return the color index in availables colors
         */
        private int getColorIndex() {
            if (colorIndex == -1) {
                // Take rowId or DataStore Stamp
                // Which means color is not persited on disk
                if (member != null && member.isPersisted()) {
                    // The source is the row id for database members and otherwise the time of a
                    // Stamp built from the member id. Its remainder by the color count is the
                    // index, e.g. row id 17 with 5 colors gives 17 % 5 = 2, the third color, and
                    // the same member keeps that color while the list is unchanged.
                    long gen = 0;
                    if (member instanceof DBData) {
                        gen = member.getRowId();
                    } else {
                        gen = new Stamp(member.getId()).getTime();
                    }
                    // Modulo to avoid overflow
                    colorIndex = (int) (gen % getAvailableColorsCount());
                    return colorIndex;
                }
            }
            // Returns the index computed on an earlier call, or -1 when the member is not
            // persisted.
            return this.colorIndex;
        }
    }

}
