package com.daldator.jcms.taglib;

import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.AclSettings;
import com.daldator.jcms.taglib.settings.impl.BooleanSettings;
import com.daldator.jcms.taglib.settings.impl.CategorySettings;
import com.daldator.jcms.taglib.settings.impl.ColorSettings;
import com.daldator.jcms.taglib.settings.impl.CountrySettings;
import com.daldator.jcms.taglib.settings.impl.DateSettings;
import com.daldator.jcms.taglib.settings.impl.DbRecordSettings;
import com.daldator.jcms.taglib.settings.impl.DefaultSettings;
import com.daldator.jcms.taglib.settings.impl.DurationSettings;
import com.daldator.jcms.taglib.settings.impl.EmailSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.FileSettings;
import com.daldator.jcms.taglib.settings.impl.GroupSettings;
import com.daldator.jcms.taglib.settings.impl.HiddenSettings;
import com.daldator.jcms.taglib.settings.impl.IconSettings;
import com.daldator.jcms.taglib.settings.impl.ImagePathSettings;
import com.daldator.jcms.taglib.settings.impl.LanguageSettings;
import com.daldator.jcms.taglib.settings.impl.MediaPathSettings;
import com.daldator.jcms.taglib.settings.impl.MemberSettings;
import com.daldator.jcms.taglib.settings.impl.NumberSettings;
import com.daldator.jcms.taglib.settings.impl.PasswordSettings;
import com.daldator.jcms.taglib.settings.impl.PublicationSettings;
import com.daldator.jcms.taglib.settings.impl.QuerySettings;
import com.daldator.jcms.taglib.settings.impl.RichTextAreaSettings;
import com.daldator.jcms.taglib.settings.impl.SearchSettings;
import com.daldator.jcms.taglib.settings.impl.SqlQuerySettings;
import com.daldator.jcms.taglib.settings.impl.TextAreaSettings;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.jcms.taglib.settings.impl.TimeZoneSettings;
import com.daldator.jcms.taglib.settings.impl.TypeSettings;
import com.daldator.jcms.taglib.settings.impl.UrlSettings;
import com.daldator.jcms.taglib.settings.impl.WikiAreaSettings;
import com.daldator.jcms.taglib.settings.impl.WorkspaceSettings;
import com.daldator.jcms.taglib.settings.impl.WysiwygSettings;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * An enumeration of all available control type.<br>
 * In Jcms, all controls types are linked to a settings class ( see {@link ControlSettings}) which is used in the control tag.<br>
 * Client code can add new control types with their custom editor names:
 * <pre><code>
 * // We define a new control type 'myController' with the editor "myEditor" and
 * // we set the controller settings class to MySettings.
 * ControlType.addControlType("myController", MySettings.class, "myEditor");
 * </code></pre>
 */
public final class ControlType {

  //
  // Static values for each control type
  //

  /** The 'undefined' control type, using the default settings and no editor */
  public static final ControlType UNDEFINED  = new ControlType("undefined", DefaultSettings.class);

  //
  // HERE we define all the controllers with their Settings class and their underlying editors
  //

  public static final ControlType ACL        = new ControlType("acl", AclSettings.class);
  /**
   * Editor names are matched by exact string equality, so each array form such as "boolean[]" must
   * be listed separately from its scalar form.
   */
  public static final ControlType BOOLEAN    = new ControlType("boolean", BooleanSettings.class, "boolean", "boolean[]");
  public static final ControlType CATEGORY   = new ControlType("category", CategorySettings.class, "category");
  public static final ControlType COLOR      = new ControlType("color", ColorSettings.class, "color");
  /**
   * Types declared with no editor names get an empty array, so getControlTypeFromEditor never
   * returns them; only getControlTypeFromResource can find them.
   */
  public static final ControlType COUNTRY    = new ControlType("country", CountrySettings.class);
  public static final ControlType DATE       = new ControlType("date", DateSettings.class, "date", "date[]");
  public static final ControlType DBRECORD   = new ControlType("dbrecord", DbRecordSettings.class, "dbrecord", "dbrecord[]");
  public static final ControlType DURATION   = new ControlType("duration", DurationSettings.class, "duration");
  public static final ControlType EMAIL      = new ControlType("email", EmailSettings.class, "email");
  public static final ControlType ENUMERATE  = new ControlType("enumerate", EnumerateSettings.class, "enumerate");
  public static final ControlType FILE       = new ControlType("file", FileSettings.class);
  public static final ControlType GROUP      = new ControlType("group", GroupSettings.class, "group", "group[]");
  public static final ControlType IMAGEPATH  = new ControlType("imagepath", ImagePathSettings.class, "image");
  public static final ControlType LANGUAGE   = new ControlType("language", LanguageSettings.class);
  public static final ControlType MEDIAPATH  = new ControlType("media", MediaPathSettings.class, "media");
  public static final ControlType MEMBER     = new ControlType("member", MemberSettings.class, "member", "member[]");
  public static final ControlType NUMBER     = new ControlType("number", NumberSettings.class, "int", "int[]", "double", "double[]");
  public static final ControlType PASSWORD   = new ControlType("password", PasswordSettings.class, "password");
  public static final ControlType HIDDEN     = new ControlType("hidden", HiddenSettings.class, "hidden");
  public static final ControlType PUBLICATION= new ControlType("publication", PublicationSettings.class, "link", "link[]");
  public static final ControlType QUERY      = new ControlType("query", QuerySettings.class, "query");
  /**
   * This type shares the "wysiwyg" editor name with WYSIWYG, so editor lookup returns whichever of
   * the two comes first in CONTROL_TYPES.
   */
  @Deprecated
  public static final ControlType RICHTEXTAREA = new ControlType("richtextarea", RichTextAreaSettings.class, "wysiwyg");
  public static final ControlType SQLQUERY   = new ControlType("sqlquery", SqlQuerySettings.class, "sqlquery", "sqlquery[]");
  public static final ControlType TEXTAREA   = new ControlType("textarea", TextAreaSettings.class, "textarea");
  public static final ControlType TEXTFIELD  = new ControlType("textfield", TextFieldSettings.class, "textfield");
  public static final ControlType TIMEZONE   = new ControlType("timezone", TimeZoneSettings.class);
  public static final ControlType URL        = new ControlType("url", UrlSettings.class, "url");
  public static final ControlType WIKIAREA   = new ControlType("wikiarea", WikiAreaSettings.class, "textareawiki");
  public static final ControlType WORKSPACE  = new ControlType("workspace", WorkspaceSettings.class);
  public static final ControlType WYSIWYG    = new ControlType("wysiwyg", WysiwygSettings.class, "wysiwyg");

  public static final ControlType TYPE  = new ControlType("type", TypeSettings.class, "type");

  public static final ControlType ICON  = new ControlType("icon", IconSettings.class, "icon");

  public static final ControlType SEARCH  = new ControlType("search", SearchSettings.class, "search");

  // A set with all available control type
  private static final Set<ControlType> CONTROL_TYPES = new LinkedHashSet<ControlType>() {

    // Needed because the anonymous subclass inherits Serializable from LinkedHashSet.
    private static final long serialVersionUID = 1L;

    {
      // Lookups return the first match in iteration order, and a LinkedHashSet iterates in
      // insertion order, so this order settles editor-name clashes. The set must be declared after
      // the constants above, because static fields initialise in textual order and an earlier
      // declaration would add nulls here.
      add(UNDEFINED);
      add(ACL);
      add(BOOLEAN);
      add(CATEGORY);
      add(COLOR);
      add(COUNTRY);
      add(DATE);
      add(DBRECORD);
      add(DURATION);
      add(EMAIL);
      add(ENUMERATE);
      add(FILE);
      add(GROUP);
      add(IMAGEPATH);
      add(LANGUAGE);
      add(MEDIAPATH);
      add(MEMBER);
      add(NUMBER);
      add(PASSWORD);
      add(HIDDEN);
      add(PUBLICATION);
      add(QUERY);
      add(SQLQUERY);
      add(TEXTAREA);
      add(TEXTFIELD);
      add(TIMEZONE);
      add(TYPE);
      add(URL);
      add(WIKIAREA);
      add(WORKSPACE);
      add(WYSIWYG);
      add(RICHTEXTAREA); // Added after WYSIWYG so that the shared "wysiwyg" editor resolves to WYSIWYG
      add(ICON);
      add(SEARCH);
    }
  };

  private static final Logger LOG   = Logger.getLogger(ControlType.class);

  //
  // Attributes of the instance
  //

  // the control resource name
  private String              resource;

  // the settings class linked to the controller
  private Class<? extends ControlSettings<?>> settingsClass;

  // the list of the editor names linked to the controller
  private String[]            editorNames;

  /**
   * Constructor of the {@link ControlType}
   * @param resource the name of the control
   * @param settingsClass the settings class linked to the controller
   * @param editorNames the different editor for the controller
   */
  private ControlType(String resource, Class<? extends ControlSettings<?>> settingsClass, String ... editorNames) {
    // The editorNames array is kept without copying and getEditorNames hands out that same array,
    // so changing its contents changes what editor lookup matches.
    this.resource = resource;
    this.settingsClass = settingsClass;
    this.editorNames = editorNames;
  }

  /**
   * Return the control resource name
   * @return the control resource name
   */
  public String getResource() {
    return this.resource;
  }

  /**
   * Return the settings class
   * @return the settings class, may return null
   */
  public Class<? extends ControlSettings<?>> getSettingsClass() {
    return this.settingsClass;
  }

  /**
   * Return the editor names for this control type
   * @return an array of editor names
   */
  public String[] getEditorNames() {
    return this.editorNames;
  }

  /**
   * Add a control type.
   * @param resource
   * @param settingsClass
   * @param editorNames
   */
  public static void addControlType(String resource, Class<? extends ControlSettings<?>> settingsClass, String ... editorNames) {
    // Equality is by identity, so this always appends a new entry, even if the resource or an
    // editor name already exists. New entries go after the built-in ones, and on any clash the
    // built-in type wins in both lookups.
    ControlType type = new ControlType(resource, settingsClass, editorNames);
    CONTROL_TYPES.add(type);
  }

  /**
   * Return the control type from the editor in param
   * @param editor the editor name
   * @return the matching control type, return TEXTFIELD control type if the editor do not match with any control type
   */
  public static ControlType getControlTypeFromEditor(String editor) {
    // A null or empty editor falls back to TEXTFIELD, not UNDEFINED, just like an unknown editor
    // name.
    if (editor != null && !editor.isEmpty()) {
      // Look for a matching editorName
      for (ControlType controlType : CONTROL_TYPES) {
        String[] editorNames = controlType.getEditorNames();
        // Also covers types declared with no editor names, which have an empty array here.
        if (editorNames != null && editorNames.length > 0) {
          for (String editorName : editorNames) {
            // The comparison is case-sensitive, so "Date" does not match "date".
            if (editorName.equals(editor)) {
              return controlType;
            }
          }
        }
      }
    }

    // The default control value when no match found return TEXTFIELD control type
    return ControlType.TEXTFIELD;
  }

  /**
   * Return the control type from the resource in param
   * @param resource the control name
   * @return the matching control type, return TEXTFIELD control type if the resource do not match with any control type
   */
  public static ControlType getControlTypeFromResource(String resource) {
    // The comparison is case-sensitive, and a null, empty or unknown resource returns TEXTFIELD.
    if (resource != null && !resource.isEmpty()) {
      // Look for a matching resource
      for (ControlType controlType : CONTROL_TYPES) {
        if (resource.equals(controlType.getResource())) {
          return controlType;
        }
      }
    }

    // The default control value when no match found return TEXTFIELD control type
    return ControlType.TEXTFIELD;
  }

  /**
   * Creates a new settings object through its no-arg constructor. Returns null when the settings
   * class is null or cannot be instantiated; the failure is logged at info level and is not
   * rethrown.
   */
  public ControlSettings<?> newSettingsInstance() {
    ControlSettings<?> instance = null;
    Class<? extends ControlSettings<?>> clazz = getSettingsClass();
    if (clazz != null) {
      try {
        // Any exception from lookup, access or the constructor itself ends up in the catch below.
        instance = clazz.getDeclaredConstructor().newInstance();
      }
      catch (Exception ex) {
        LOG.info("Could not instance the settings class '" + clazz + "': " + ex.getMessage(), ex);
      }
    }

    return instance;
  }

  @Override
  public String toString() {
    // The result is lowercased with the default locale, so a custom resource with capitals differs
    // from getResource() and can't be found again with getControlTypeFromResource(toString()).
    String resource = getResource();
    return (resource != null) ? resource.toLowerCase() : null;
  }
}
