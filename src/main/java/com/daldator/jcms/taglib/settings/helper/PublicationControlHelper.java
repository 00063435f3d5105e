/*
 * Works out, from the control's options, which publication types the chooser may create and
 * whether a file upload input goes with it, then renders that upload input's settings and the HTML
 * items of the chooser's dropdown menu. The constructor captures the css option, runs
 * initFileInput and then initDropdown. initFileInput fills subTypeSet and the file input flags,
 * and it may write options ("chooserTitle", "css") and the INPUT_DISABLED include object back for
 * the control. getFileSettings and getListItems read this shared state later; getListItems
 * delegates to generateEditItem and generateAddItem, which in turn use generateAddLink.
 */
package com.daldator.jcms.taglib.settings.helper;

import com.daldator.jcms.Channel;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.taglib.settings.impl.FileSettings;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Helper for the PublicationChooser.
 */
public class PublicationControlHelper extends AbstractControlHelper {

    private static final Logger LOG = Logger.getLogger(PublicationControlHelper.class);

    /**
     * Set only in initFileInput, when the super type is a file document type and the options and
     * sub types allow an upload input.
     */
    private boolean fileInputAdded;

    /**
     * True when the current field value resolves to a non-empty id; the upload input is then
     * hidden and disabled, otherwise the chooser itself gets the hide class.
     */
    private boolean fileInputHidden;

    private boolean dropdownAdded;

    /**
     * The caller's css option, kept so the css strings built later still include it after
     * initFileInput has replaced that option.
     */
    private String customCss;

    /**
     * Classes offered by the add menu; it stays null when a superType is given but no class can be
     * resolved for it.
     */
    private Set<?> subTypeSet;

    /**
     * Creates the helper
     * 
     * @param loggedMember
     *            The current Logged Member
     * @param userLang
     *            The the current user's lang
     * @param workspace
     *            The current workspace
     * @param request
     *            The current request
     */
    public PublicationControlHelper(Member loggedMember, String userLang, Workspace workspace, HttpServletRequest request) {
        super(loggedMember, userLang, workspace, request);
        // Must run before initFileInput, because that method may overwrite the "css" option with
        // "hide ...".
        this.customCss = getOption("css", "");
        initFileInput();
        initDropdown();
    }

    /**
     * Initiate the file input : adds options, booleans
     */
    private void initFileInput() {
        // Without a superType option, the else branch takes the Publication sub types that the
        // workspace returns for the member.
        String superType = getOption("superType", null);

        if (superType != null) {
            Class<?> superTypeClass = null;
            try {
                // The default argument is evaluated before the option lookup, so an unknown
                // superType name throws even when a superTypeClass option exists; superTypeClass
                // then stays null and all of the type-dependent setup below is skipped.
                superTypeClass = getOption("superTypeClass", Channel.getChannel().getClass(superType));
            } catch (ClassNotFoundException e) {
                LOG.warn("Could not resolve the super type class '" + superType + "'", e);
            }
            if (superTypeClass != null) {
                subTypeSet = getWorkspace().getSubTypeSet(superTypeClass, getLoggedMember());

                // no sub type in the current workspace: use the first workspace
                // of the member in which some of these types can be published
                if (Util.isEmpty(subTypeSet) && Util.notEmpty(getLoggedMember())) {
                    // Takes the first workspace, in the set's iteration order, in which the member
                    // can publish some of these types, and stops there.
                    for (Workspace ws : getLoggedMember().getWorkspaceSet()) {
                        if (getLoggedMember().canPublishSome(superTypeClass, ws)) {
                            subTypeSet = ws.getSubTypeSet(superTypeClass, getLoggedMember());
                            break;
                        }
                    }
                }

                // With the default chooserName, the title is looked up under
                // "jcms.field.chooser.publication.supertype.title", with the type label passed as
                // the argument.
                TypeEntry te = Channel.getChannel().getTypeEntry(superTypeClass);
                if (te != null) {
                    String label = te.getLabel(getUserLang());
                    if (Util.notEmpty(label)) {
                        String chooserName = getOption("chooserName", "publication");
                        addOption("chooserTitle", JcmsUtil.glp(getUserLang(), "jcms.field.chooser." + chooserName + ".supertype.title", label));
                    }
                }

                // Needs a FileDocument super type. fileInputEnabled overrides both
                // fileInputDisabled and the need for FileDocument or DBFileDocument to appear in
                // subTypeSet.
                if (FileDocument.class.isAssignableFrom(superTypeClass) && (!getOption("fileInputDisabled", false) || getOption("fileInputEnabled", false))
                        && (subTypeSet != null && (subTypeSet.contains(FileDocument.class) || subTypeSet.contains(DBFileDocument.class)) || getOption("fileInputEnabled", false))) {

                    fileInputAdded = true;
                    fileInputHidden = Util.notEmpty(resolveValue(getFieldValue()));
                    // With no value yet, the upload input is shown while the chooser is hidden and
                    // marked disabled, keeping the custom css: for example "wide" becomes "hide
                    // wide".
                    if (!fileInputHidden) {
                        addOption("css", "hide" + (Util.notEmpty(customCss) ? " " + customCss : ""));
                        includeLocalObject("INPUT_DISABLED", true);
                    }
                }
            }
        } else {
            subTypeSet = getWorkspace().getSubTypeSet(Publication.class, getLoggedMember());
        }
    }

    /**
     * Initialize the dropdown (technical : adds option)
     */
    private void initDropdown() {
        // A missing option converts to false, so the dropdown is added unless dropdownDisabled is
        // true.
        if (!Util.toBoolean(getOption("dropdownDisabled", null), false)) {
            dropdownAdded = true;
        }
    }

    /**
     * Gets true if the file input has been added
     * 
     * @return
     */
    public boolean isFileInputAdded() {
        return fileInputAdded;
    }

    /**
     * Gets true if the file input is hidden
     * 
     * @return
     */
    public boolean isFileInputHidden() {
        return fileInputHidden;
    }

    /**
     * Gets the file settings to add to the request
     * 
     * @return
     */
    public FileSettings getFileSettings() {
        // Ajax requests use the PLUPLOAD uploader, and any other request uses a plain file field.
        FileSettings.Mode mode = Util.toBoolean(getRequest().getAttribute("jcms.mode.ajax"), false) ? FileSettings.Mode.PLUPLOAD : FileSettings.Mode.SIMPLE_FILE;

        FileSettings fileSettings = new FileSettings() //
            .name(getFieldName())
            .mode(mode)
            .singleFile();

        // A field that already has a value must not accept an upload as well, so the hidden upload
        // input is also disabled.
        if (isFieldDisabled() || isFileInputHidden()) {
            fileSettings.disable();
        }

        if (isFieldRequired()) {
            fileSettings.require();
        }

        // For example, with control type PUBLICATION, PLUPLOAD mode, custom css "wide" and a value
        // present: " daldator-publication-filebrowser form-control wide hide".
        String css = " daldator-" + getControlType().toString().toLowerCase() + "-filebrowser";
        css += (FileSettings.Mode.PLUPLOAD.equals(mode) ? " form-control" : "");
        css += (Util.notEmpty(customCss) ? " " + customCss : "");
        css += (isFileInputHidden() ? " hide" : "");

        fileSettings.css(css);

        return fileSettings;
    }

    /**
     * Returns true if the dropdown has been added
     * 
     * @return
     */
    public boolean isDropdownAdded() {
        // Without any sub type there is nothing to add, so the dropdown is reported as absent even
        // when it is enabled.
        return dropdownAdded && Util.notEmpty(subTypeSet);
    }

    /**
     * Check if the menu must be added or right. (from the popup edition)
     * 
     * @return
     */
    public boolean isMenuRight() {
        // Read from the popupEdition request parameter, which defaults to false when absent.
        return HttpUtil.getBooleanParameter(getRequest(), "popupEdition", false);
    }

    /**
     * Gets the dropdown list items.
     * 
     * @return
     */
    public String getListItems() {

        boolean fieldDisabled = isFieldDisabled();

        StringBuilder sb = new StringBuilder();

        // EDITION
        Publication data = Channel.getChannel().getData(Publication.class, resolveValue(getFieldValue()));
        Member loggedMember = getLoggedMember();
        // The edit item stays in the markup but is hidden when nobody is logged in or the member
        // cannot work on the selected publication.
        sb.append(generateEditItem(data, loggedMember == null || !loggedMember.canWorkOn(data), fieldDisabled));

        // ADDING
        sb.append(generateAddItem(this.subTypeSet, data != null, fieldDisabled));

        // INSERT
        if (isFieldMultivalued()) {
            sb.append("<li class=\"insert-item\">");
            // Only an enabled field gets the insert-field class; a disabled one is left with an
            // empty class attribute.
            sb.append("<a href=\"#\" class=\"").append(!fieldDisabled ? " insert-field" : "").append("\" onclick=\"return false;\">");
            sb.append(IconManager.getInstance().getHtmlIcon("add-widget")).append(" ").append(JcmsUtil.glp(getUserLang(), "ui.com.alt.widget-insert"));
            sb.append("</a>");
            sb.append("</li>");
        }

        // REMOVE
        sb.append("<li class=\"clear-item\">");
        // The clear item is always rendered; disabling the field only adds the disabled attribute.
        sb.append("<a href=\"#\"");
        sb.append(" data-daldator-action=\"widget:clear\"");
        sb.append(fieldDisabled ? " disabled" : "");
        sb.append(" onclick=\"return false;\">");
        sb.append(IconManager.getInstance().getHtmlIcon("clear")).append(" ").append(JcmsUtil.glp(getUserLang(), "ui.com.alt.remove"));
        sb.append("</a>");
        sb.append("</li>");

        return sb.toString();
    }

    /**
     * Generates the edit item
     * 
     * @param publi
     * @return
     */
    private String generateEditItem(Publication publi, boolean hidden, boolean disabled) {

        // Uses the publication's editPopup template when a value resolves to a publication,
        // otherwise "edit.jsp".
        String editPath = publi != null ? publi.getTemplatePath("editPopup", false) : "edit.jsp";
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("id", new String[] { "{value}" });
        params.put("popupEdition", new String[] { "true" });
        params.put("redirect", new String[] { "$CHOOSER$" });
        String url = URLUtils.buildUrl(editPath, params);

        StringBuilder sb = new StringBuilder();

        sb.append("<li class=\"edit-item").append(hidden ? " hide" : "").append("\">");
        sb.append("<a href=\"#\"");
        sb.append(" data-daldator-action=\"chooser:edit\" data-daldator-chooser=\"").append(url).append("\"");
        sb.append(disabled ? " disabled" : "");
        sb.append(" onclick=\"return false;\">");
        sb.append(IconManager.getInstance().getHtmlIcon("edit")).append(" ").append(JcmsUtil.glp(getUserLang(), "ui.com.alt.edit"));
        sb.append("</a>");
        sb.append("</li>");

        // Only file documents get an upload-new-version item. Its options read like
        // "id=X&type=com.daldator.jcms.FileDocument&" followed by the "chooserOption" value.
        if (publi != null && publi instanceof FileDocument) {
            // The hidden and disabled flags apply here the same way they do to the edit item.
            sb.append("<li class=\"upload-new-version-item").append(hidden ? " hide" : "").append("\">");
            sb.append("<a href=\"#\"");
            sb.append(" data-daldator-action=\"chooser:document\"");
            String options = "id=" + publi.getId() + "&";
            options += "type=" + publi.getClass().getCanonicalName() + "&";
            options += getOption("chooserOption", "");
            sb.append(" data-daldator-options=\"" + options + "\"");
            sb.append(disabled ? " disabled" : "");
            sb.append(" onclick=\"return false;\">");
            sb.append(IconManager.getInstance().getHtmlIcon("upload")).append(" ").append(JcmsUtil.glp(getUserLang(), "ui.filedocument.lbl.update"));
            sb.append("</a>");
            sb.append("</li>");
        }

        return sb.toString();
    }

    /**
     * Generates the add item
     * 
     * @return
     */
    private String generateAddItem(Set<?> subTypeSet, boolean hidden, boolean disabled) {
        StringBuilder sb = new StringBuilder();

        // With several types, a sorted submenu holds one add link per type, each labelled with the
        // type icon and name; with exactly one type, a single item reads add icon, "add" label and
        // type name.
        if (subTypeSet.size() > 1) {
            Set<?> sortedClass = JcmsUtil.getSortedClass(subTypeSet, getWorkspace(), getUserLang());
            sb.append("<li class=\"dropdown-submenu add-item").append(hidden ? " hide" : "").append("\">");
            sb.append("<a href=\"#\"").append(disabled ? " disabled" : "").append(" onclick=\"return false;\">");
            sb.append(IconManager.getInstance().getHtmlIcon("add")).append(" ").append(JcmsUtil.glp(getUserLang(), "ui.com.alt.add"));
            sb.append("</a>");
            sb.append("<ul class=\"dropdown-menu\">");
            for (Class<?> subType : (Set<Class<?>>) sortedClass) {
                String label = Channel.getChannel().getTypeLabel(subType, getWorkspace(), getUserLang());
                String labelIcon = IconManager.getInstance().getHtmlIcon(IconManager.getInstance().getClassIcon(subType)) + " " + label;
                sb.append("<li>").append(generateAddLink(((Class<? extends Data>) subType), labelIcon, disabled)).append("</li>");
            }
            sb.append("</ul>");
            sb.append("</li>");
        } else {
            // Expects subTypeSet to contain at least one class here.
            Class<?> typeClass = (Class<?>) subTypeSet.iterator().next();
            String label = Channel.getChannel().getTypeLabel(typeClass, getWorkspace(), getUserLang());
            label = IconManager.getInstance().getHtmlIcon("add") + " " + JcmsUtil.glp(getUserLang(), "ui.com.alt.add") + " " + label;
            sb.append("<li class=\"add-item").append(hidden ? " hide" : "").append("\">");
            sb.append(generateAddLink(((Class<? extends Data>) typeClass), label, disabled));
            sb.append("</li>");
        }

        return sb.toString();
    }

    /**
     * Generates the add link
     * 
     * @param typeClass
     * @param title
     * @return
     */
    private String generateAddLink(Class<? extends Data> typeClass, String title, boolean disabled) {
        // Falls back to "edit.jsp" when the type has no editPopup template for this workspace.
        TypeTemplateEntry typeEntry = Publication.getTemplateEntry("editPopup", false, typeClass, getWorkspace());
        String editPath = typeEntry != null ? typeEntry.getPath() : "edit.jsp";
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("popupEdition", new String[] { "true" });
        params.put("redirect", new String[] { "$CHOOSER$" });
        String url = URLUtils.buildUrl(editPath, params);

        StringBuilder sb = new StringBuilder();
        sb.append("<a href=\"#\"");
        // File document types open the document chooser with options such as
        // "type=com.daldator.jcms.FileDocument&" followed by chooserOption; every other type opens
        // its edit popup URL.
        if (FileDocument.class.isAssignableFrom(typeClass)) {
            sb.append(" data-daldator-action=\"chooser:document\"");
            String options = "type=" + typeClass.getCanonicalName() + "&";
            options += getOption("chooserOption", "");
            sb.append(" data-daldator-options=\"" + options + "\"");
        } else {
            sb.append(" data-daldator-action=\"chooser:add\" data-daldator-chooser=\"").append(url).append("\"");
        }
        sb.append(disabled ? " disabled" : "");
        sb.append(" onclick=\"return false;\">");
        sb.append(title);
        sb.append("</a>");
        return sb.toString();
    }

}
