/*
 * Collects options for a type picker: the allowed publication classes (a super type, several super
 * types or explicit types), multiple selection, a workspace, unique-value joining and custom JSON
 * options. String overloads resolve class names through `Channel.getClass`. Static helpers list
 * non-abstract sub types sorted by label, turn name lists or separated strings into class sets,
 * build the placeholder property key and register the select2 and type widget files.
 * `resolveOptions` fills these settings from a field entry.
 */
package com.daldator.jcms.taglib.settings.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Form;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.taglib.ControlType;
import com.daldator.jcms.taglib.settings.BasicSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Use the settings class to add type safety to the settings tags
 */
public class TypeSettings extends BasicSettings<TypeSettings> {

    private static final String PLACEHOLDER_PREFIX_LANG_PROP = "widget.type.placeholder";

    public static final String SUPER_TYPE = "superType";
    public static final String SUPER_TYPES = "superTypes";
    public static final String TYPES = "types";
    public static final String MULTIPLE = "multiple";
    public static final String WORKSPACE = "workspace";
    public static final String OPTIONS = "options";
    public static final String ACCEPT_SUPER_TYPE = "false";
    public static final String UNIQUE_VALUE_NAME = "uniqueValueName";
    public static final String UNIQUE_VALUE_SEPARATOR = "uniqueValueSeparator";
    public static final String IS_UNIQUE_VALUE = "uniqueValue";

    private static final Logger LOGGER = Logger.getLogger(TypeSettings.class);

    @Override
    public ControlType getType() {
        return ControlType.TYPE;
    }

    @Override
    protected TypeSettings getThis() {
        return this;
    }

    /**
     * The collection is stored under SUPER_TYPES as given.
     */
    public TypeSettings superType(Collection<Class<? extends Publication>> types) {
        addOption(SUPER_TYPES, types);
        return getThis();
    }

    /**
     * The varargs are copied into a list that keeps their order and duplicates, then passed to the
     * collection overload.
     */
    public TypeSettings superType(@SuppressWarnings("unchecked") Class<? extends Publication>... types) {
        List<Class<? extends Publication>> classes = new ArrayList<Class<? extends com.daldator.jcms.Publication>>();
        classes.addAll(Arrays.stream(types).collect(Collectors.toList()));
        superType(classes);
        return getThis();
    }

    public TypeSettings superType(Class<? extends Publication> type) {
        // Publication itself is expanded into the four base classes and stored under SUPER_TYPES.
        // Any other class is stored under SUPER_TYPE, so the two cases write different keys.
        if (type == Publication.class) {
            superType(Content.class, UserContent.class, Form.class, Portlet.class);
        } else {
            addOption(SUPER_TYPE, type);
        }

        return getThis();
    }

    public TypeSettings multiple() {
        addOption(MULTIPLE, true);
        return getThis();
    }

    /**
     * Stores the separator and switches unique-value mode on; `getUniqueValue` joins values with
     * the same kind of separator.
     */
    public TypeSettings uniqueValue(String uniqueValueSeparator) {
        addOption(UNIQUE_VALUE_SEPARATOR, uniqueValueSeparator);
        addOption(IS_UNIQUE_VALUE, true);
        return getThis();
    }

    public static String getUniqueValue(List<String> values, String uniqueValueSeparator) {
        // For example, ["a", "b"] with ";" gives "a;b", and an empty list gives "".
        return String.join(uniqueValueSeparator, values);
    }

    public TypeSettings workspace(Workspace workspace) {
        addOption(WORKSPACE, workspace);
        return getThis();
    }

    public TypeSettings superType(String superType) {
        try {
            // If the name resolves to Publication, the four-class expansion above applies.
            return superType(Channel.getChannel().getClass(superType));
        } catch (ClassNotFoundException e) {
            // When the name cannot be resolved, a warning is logged and no option is set.
            LOGGER.warn("Cannot get class " + superType, e);
        }
        return getThis();
    }

    /**
     * All names are resolved before anything is stored, so one unknown name means none of them are
     * set. The HashSet drops duplicates and does not keep order.
     */
    public TypeSettings superType(String... superTypes) {
        try {
            Set<Class<? extends Publication>> classes = new HashSet<Class<? extends Publication>>();
            for (String superType : superTypes) {
                classes.add(Channel.getChannel().getClass(superType));
            }
            return superType(classes);
        } catch (ClassNotFoundException e) {
            LOGGER.warn("Cannot get class", e);
        }
        return getThis();
    }

    public TypeSettings types(@SuppressWarnings("unchecked") Class<? extends Publication>... types) {
        List<Class<? extends Publication>> classes = new ArrayList<Class<? extends com.daldator.jcms.Publication>>();
        // The classes go through a set first, so duplicates are removed and the list order is not
        // the argument order.
        classes.addAll(Arrays.stream(types).collect(Collectors.toSet()));
        return types(classes);
    }

    public TypeSettings types(Collection<Class<? extends Publication>> types) {
        addOption(TYPES, types);
        return getThis();
    }

    public TypeSettings acceptSuperType() {
        addOption(ACCEPT_SUPER_TYPE, true);
        return this;
    }

    /**
     * Returns the non abstract sub types of {@code superType} (publishable in {@code workspace} if
     * given), sorted by label.
     */
    public static Set<Class> getTypes(Class superType, Workspace workspace, String keyLabel, boolean excludeBase) {
        // An empty super type falls back to Publication, so every publication sub type is a
        // candidate.
        if (Util.isEmpty(superType)) {
            superType = Publication.class;
        }
        // The effectively final copy lets the filter lambda compare against the base type.
        final Class baseType = superType;
        Channel channel = Channel.getChannel();
        // The set is ordered by the channel's label comparator for `keyLabel`. Two classes that
        // this comparator treats as equal are kept only once.
        TreeSet<Class> allClass = new TreeSet<Class>(Channel.getChannel().getTypeLabelComparator(keyLabel));

        Channel.getChannel()
               .getSubTypeList((Class<?>) superType, null)
               .stream()
               .filter(c -> channel.getTypeEntry(c)
                                   .isAbstract() == false)
               .filter(c -> workspace != null && workspace.canPublish(c) || workspace == null)
               .filter(c -> {
                   // `excludeBase` removes only the super type itself, if the sub type list
                   // contains it. For example, Content with `excludeBase` true keeps Content's
                   // non-abstract sub types but not Content.
                   if (!excludeBase) {
                       return true;
                   }
                   return c != baseType;
               })
               .forEach(c -> allClass.add(c));
        return allClass;
    }

    public static Set<Class<? extends Publication>> getClassValues(List<String> classNames) {

        if (Util.isEmpty(classNames)) {
            // Null or empty input returns an immutable empty set.
            return Collections.emptySet();
        }
        Channel channel = Channel.getChannel();
        Set<Class<? extends Publication>> classes = new HashSet<Class<? extends Publication>>();
        for (String type : classNames) {
            try {
                // Each name is resolved on its own, so an unknown name is logged and skipped while
                // the others are kept.
                classes.add((Class<? extends Publication>) channel.getClass(type));
            } catch (ClassNotFoundException e) {
                LOGGER.warn("Cannot get class " + type, e);
            }
        }
        return classes;
    }

    public static Set<Class<? extends Publication>> getClassValues(List<String> list,
                                                                   String valuesString,
                                                                   String separator) {
        // The result is empty only when both the string and the list are empty.
        if (Util.isEmpty(valuesString) && Util.isEmpty(list)) {
            return Collections.emptySet();
        }
        Channel channel = Channel.getChannel();
        Set<Class<? extends Publication>> classes = new HashSet<Class<? extends Publication>>();
        String[] values = Util.split(valuesString, separator);
        // The split string wins when it has more than one piece. For example, "a,b" with ","
        // resolves a and b, and the list is not read.
        if (Util.getSize(values) > 1) {
            for (String type : values) {
                try {
                    classes.add((Class<? extends Publication>) channel.getClass(type));
                } catch (ClassNotFoundException e) {
                    LOGGER.warn("Cannot get class " + type, e);
                }
            }
        } else {
            // Otherwise the list is used only if it has more than one entry, and blank entries are
            // skipped. With a single list entry, the code goes on to the `valuesString` branch.
            if (Util.notEmpty(list) && Util.getSize(list) > 1) {
                for (String type : list) {
                    if (Util.notEmpty(type)) {
                        try {
                            classes.add((Class<? extends Publication>) channel.getClass(type));
                        } catch (ClassNotFoundException e) {
                            LOGGER.warn("Cannot get class " + type, e);
                        }
                    }
                }
            } else if (Util.notEmpty(valuesString)) {
                try {
                    // Here `valuesString` is resolved whole as one class name.
                    classes.add((Class<? extends Publication>) channel.getClass(valuesString));
                } catch (ClassNotFoundException e) {
                    LOGGER.warn("Cannot get class " + valuesString, e);
                }
            }
        }

        return classes;
    }

    public static void addFrontEndDependencies(JcmsJspContext jcmsContext) {
        // Add select2 and the type widget script
        jcmsContext.addJavaScript("frontlib/select2/js/select2.full.js");
        jcmsContext.addCSSHeader("frontlib/select2/css/select2.css");
        jcmsContext.addCSSHeader("frontlib/select2bootstraptheme/select2-bootstrap.css");
        jcmsContext.addJavaScript("js/daldator/core/components/form/daldator-form-type.js");
    }

    public TypeSettings addCustomOptions(Map<String, Object> options) {
        // The options are stored as a JSON string; if serialization fails, `buildOptions` gives an
        // empty string and that is stored.
        addOption(OPTIONS, buildOptions(options));
        return this;
    }

    public static String buildOptions(Map<String, Object> options) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Jackson serializes the map. A value it cannot serialize lands in the catch, which
            // logs a warning and returns "".
            return mapper.writeValueAsString(options);
        } catch (JsonProcessingException e) {
            LOGGER.warn("Cannot get json options", e);
        }

        return "";
    }

    @Override
    public <V> V getOption(String name) {
        return super.getOption(name);
    }

    public static String getPlaceHolderDefaultProp(Class superTypeClass) {
        // For example, Content gives "widget.type.placeholder.Content", while a sub class of
        // Content, null or Publication gives just the prefix.
        boolean supportedBaseClass = superTypeClass == Content.class || superTypeClass == UserContent.class
                                     || superTypeClass == Form.class || superTypeClass == Portlet.class;
        if (superTypeClass == null || superTypeClass == Publication.class || !supportedBaseClass) {
            return PLACEHOLDER_PREFIX_LANG_PROP;
        }
        return PLACEHOLDER_PREFIX_LANG_PROP + "." + superTypeClass.getSimpleName();
    }

    @Override
    public void resolveOptions(TypeFieldEntry fieldEntry) {
        super.resolveOptions(fieldEntry);
        // Init superType
        ArrayList<String> typeNames = Util.splitToList(fieldEntry.getSuperTypes(), " ");
        Channel channel = Channel.getChannel();
        List<Class<? extends Publication>> superValueTypes = new ArrayList<>();
        for (String typeName : typeNames) {
            try {
                superValueTypes.add(channel.getClass(typeName));
            } catch (ClassNotFoundException e) {
                LOGGER.info("Cannot find class " + typeName, e);
            }
        }
        // The list is passed even when it is empty. It goes through the collection overload, so
        // Publication is not expanded here.
        superType(superValueTypes);

        // Init other options
        acceptSuperType();
        if (fieldEntry.isTypeMV()) {
            multiple();
        }
    }
}
