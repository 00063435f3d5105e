package com.daldator.jcms.wysiwyg;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility object to update wysiwyg configuration
 */
public class WysiwygConfigurationUpdate {

  /**
   * Define the different kind of configuration update
   */
  public static enum UpdateAction {
    /**
     * Insert a toolbar item before an existing toolbar item
     */
    INSERT_TOOLBAR_ITEM_BEFORE,
    /**
     * Insert a toolbar item after an existing toolbar item
     */
    INSERT_TOOLBAR_ITEM_AFTER,
    /**
     * Remove a toolbar item 
     */
    REMOVE_TOOLBAR_ITEM,
    /**
     * Insert a toolbar 
     */
    INSERT_TOOLBAR,
    /**
     * Remove a toolbar 
     */
    REMOVE_TOOLBAR,
    /**
     * Insert a toolbar group 
     */
    INSERT_TOOLBAR_GROUP,
    /**
     * Remove a toolbar group 
     */
    REMOVE_TOOLBAR_GROUP,
    /**
     * Insert a plugin 
     */
    INSERT_PLUGIN,
    /**
     * Remove a plugin 
     */
    REMOVE_PLUGIN;

  }

  private UpdateAction updateAction;
  
  private Map<String, Object> data = new HashMap<>();

  private WysiwygConfigurationUpdate(UpdateAction updateAction) {
    this.updateAction = updateAction;
  }

  /**
   * Construct new {@link WysiwygConfigurationUpdate} for the specified update action
   * 
   * @param updateAction
   *          the update action
   * @return The {@link WysiwygConfigurationUpdate} instance
   */
  public static WysiwygConfigurationUpdate newInstance(UpdateAction updateAction) {
    return new WysiwygConfigurationUpdate(updateAction);
  }

  /**
   * Set the data required to execute the update action
   * 
   * @param name
   *          The name of the data
   * @param value
   *          The value of the data
   * @return The {@link WysiwygConfigurationUpdate} instance
   */
  public WysiwygConfigurationUpdate setData(String name, Object value) {
    data.put(name, value);
    return this;
  }
  
  /**
   * Return the update action
   * 
   * @return The update action
   */
  public UpdateAction getUpdateAction() {
    return this.updateAction;
  }
  
  /**
   * Return the data required to execute update action specified by name
   * 
   * @param name
   *          The name of the data
   * @return Return the data identified by the name
   */
  public <T> T getData(String name) {
    // Unchecked cast: a value of another type fails with ClassCastException where the result is
    // assigned.
    return (T) this.data.get(name);
  }
  
  /**
   * Insert the toolbar item before the specified toolbar item (Search within the all available toolbars) 
   * 
   * @param toolbarItem
   *          The toolbar item to insert
   * @param targetToolbarItem
   *          The target toolbar item
   * @param node
   *          The node to modify thanks to the toolbar configuration update
   */
  static void insertToolbarItemBefore(String toolbarItem, String targetToolbarItem, WysiwygConfiguration node) {
    // Every whole-word occurrence of the target, in every toolbar, gets the new item in front of
    // it. Example: "bold italic" with "u" before "italic" gives "bold u italic". Elements are
    // turned into strings.
    new UpdateActionHandler("toolbar", node) {
      
      @Override
      public Object doPerformCollection(ArrayList<Object> list) {
        List<String> ret = new ArrayList<>();
        list.forEach(element -> {
          ret.add(replaceExactWord(element.toString(), targetToolbarItem, toolbarItem + " " + targetToolbarItem));
        });
        return ret;
      }
      
      @Override
      public Object doPerformString(String option) {
        return replaceExactWord(option, targetToolbarItem, toolbarItem + " " + targetToolbarItem);
      }
      
    }.perform();
    
  }
  
  /**
   * Insert the toolbar item after the specified toolbar item (Search within the all available toolbars) 
   * 
   * @param toolbarItem
   *          The toolbar item to insert
   * @param targetToolbarItem
   *          The target toolbar item
   * @param node
   *          The node to modify thanks to the toolbar configuration update
   */
  static void insertToolbarItemAfter(String toolbarItem, String targetToolbarItem, WysiwygConfiguration node) {
    // Same as insertToolbarItemBefore, but the new item goes after the target.
    new UpdateActionHandler("toolbar", node) {

      @Override
      public Object doPerformCollection(ArrayList<Object> list) {
        List<String> ret = new ArrayList<>();
        list.forEach(element -> {
          ret.add(replaceExactWord(element.toString(), targetToolbarItem, targetToolbarItem + " " + toolbarItem));
        });
        return ret;
      }

      @Override
      public Object doPerformString(String option) {
        return replaceExactWord(option, targetToolbarItem, targetToolbarItem + " " + toolbarItem);
      }
      
    }.perform();
  }
  
  
  /**
   * Remove the toolbar item (Search within the all available toolbars) 
   * 
   * @param toolbarItem
   *          The toolbar item to remove
   * @param node
   *          The node to modify thanks to the toolbar configuration update
   */
  static void removeToolbarItem(String toolbarItem, WysiwygConfiguration node) {
    new UpdateActionHandler("toolbar", node) {

      @Override
      public Object doPerformCollection(ArrayList<Object> list) {
        List<String> ret = new ArrayList<>();
        list.forEach(element -> {
          // The item is replaced by an empty string, so its surrounding spaces stay: removing
          // "italic" from "bold italic underline" gives "bold  underline".
          ret.add(replaceExactWord(element.toString(), toolbarItem, ""));
        });
        return ret;
      }

      @Override
      public Object doPerformString(String option) {
        return replaceExactWord(option, toolbarItem, "");
      }
      
    }.perform();
  }
  
  /**
   * Insert the toolbar at the specified index (Search within the all available toolbars) 
   * 
   * @param toolbarIndex
   *          The index of the toolbar to insert
   * @param toolbar
   *          The toolbar to insert
   * @param node
   *          The node to modify thanks to the toolbar configuration update
   */
  static void insertToolbar(int toolbarIndex, Object toolbar, WysiwygConfiguration node) {
    new UpdateActionHandler("toolbar", node) {

      @Override
      public Object doPerformCollection(ArrayList<Object> list) {
        // A negative or out-of-range index appends at the end. A collection is inserted as several
        // toolbars, in its own order.
        int index = toolbarIndex >= 0 && toolbarIndex < list.size() ? toolbarIndex : list.size();
        if (toolbar instanceof Collection) {
          list.addAll(index, (Collection<?>)toolbar);
        } else {
          list.add(index, toolbar);
        }
        return list;
      }

      @Override
      public Object doPerformString(String option) {
        // A single toolbar string is wrapped in a list, so the option becomes a list of toolbars.
        List<Object> list = new ArrayList<>();
        list.add(option);
        int index = toolbarIndex >= 0 && toolbarIndex < list.size() ? toolbarIndex : list.size();
        if (toolbar instanceof Collection) {
          list.addAll(index, (Collection<?>) toolbar);
        } else {
          list.add(index, toolbar);
        }
        return list;
      }
      
    }.perform();
  }
  
  /**
   * Remove the toolbar at the specified index (Search within the all available toolbars) 
   * 
   * @param toolbarIndex
   *          The index of the toolbar to remove
   * @param node
   *          The node to modify thanks to the toolbar configuration update
   */
  static void removeToolbar(int toolbarIndex, WysiwygConfiguration node) {
    new UpdateActionHandler("toolbar", node) {

      @Override
      public Object doPerformCollection(ArrayList<Object> list) {
        // An out-of-range index leaves the toolbars unchanged.
        if (toolbarIndex >= 0 && toolbarIndex < list.size()) {
          list.remove(toolbarIndex);
          if (list.isEmpty()) {
            // value list is empty so aas a result toolbars should not be displayed
            return "false";
          }
        }
        return list;
      }

      @Override
      public Object doPerformString(String option) {
        // With a single toolbar string, only index 0 can be removed.
        return toolbarIndex == 0 ? "false" : option; // Display no toolbar is toolbar option is "false"
      }
      
    }.perform();
  }
  
  /**
   * Insert the toolbar group at the specified index of the specified toolbar
   * 
   * @param toolbarGroupIndex
   *          Index of the toolbar group before which the toolbar group to insert 
   *          Accespeted values are:
   *          <ul>
   *            <li>0 to insert at the begining of the toolbar (Before the first toolbar group)</li>
   *            <li>size of the toolbar group (toolbar groups are separated by '|') to insert at the end (After the last toolbar group)</li>
   *            <li>negative value to insert at the end (After the last toolbar group)</li>
   *            <li>a postive value below the current size of the toolbars to insert before the given index (example : 1 to insert before the tool after the first toolbar group</li>
   *          </ul>
   * @param toolbarIndex
   *          Index of the toolbar where the toolbar group should be inserted. If negative then the index i obtained thanks to {@link List#size()} call
   * @param toolbarGroup
   *          The toolbar group to insert (For example 'styles removeformat') including separator (default is '|')
   * @param node
   *          The node to modify thanks to the toolbar configuration update
   */
  static void insertToolbarGroup(int toolbarGroupIndex, int toolbarIndex, String toolbarGroup, WysiwygConfiguration node) {
    new UpdateActionHandler("toolbar", node) {

      @Override
      public Object doPerformCollection(ArrayList<Object> list) {
        Object ret;
        if (toolbarIndex >= 0 && toolbarIndex < list.size()) {
          String currentToolbar = (String) list.get(toolbarIndex);
          String newToolbar;
          if (toolbarGroupIndex == 0) { // Insert at the beginning of the toolbar
            newToolbar = toolbarGroup + " | " + currentToolbar;
          } else {
            // ordinalIndexOf finds the n-th "|", counting from 1. A group index past the last
            // pipe, or a negative one, gives -1 and the group is appended. Example: "a | b | c"
            // with "g" at 1 gives "a  | g |  b | c".
            int firstPipeIndex = StringUtils.ordinalIndexOf(currentToolbar, "|", toolbarGroupIndex);
            if (firstPipeIndex < 0) {
              newToolbar = currentToolbar + " | " + toolbarGroup;
            } else {
              newToolbar = currentToolbar.substring(0, firstPipeIndex) + " | " + toolbarGroup + " | " + currentToolbar.substring(firstPipeIndex + 1, currentToolbar.length());
            }
          }
          ret = list;
          list.set(toolbarIndex, newToolbar);
        } else {
          // When the toolbar index is out of range, the group becomes a separate last toolbar.
          // insertToolbar writes into node, and its new value is returned so that perform stores
          // it again unchanged.
          WysiwygConfigurationUpdate.insertToolbar(-1, toolbarGroup, node);
          ret = node.getOption("toolbar");
        }
        return ret;
      }

      @Override
      public Object doPerformString(String option) {
        Object ret;
        if (toolbarIndex == 0) {
          String newToolbar = option;
          if (toolbarGroupIndex == 0) { // Insert at the beginning of the toolbar
            newToolbar = toolbarGroup + " | " + option;
          } else {
            int firstPipeIndex = StringUtils.ordinalIndexOf(option, "|", toolbarGroupIndex);
            if (firstPipeIndex < 0) {
              newToolbar = option + " | " + toolbarGroup;
            } else {
              newToolbar = option.substring(0, firstPipeIndex) + " | " + toolbarGroup + " | " + option.substring(firstPipeIndex + 1, option.length());
            }
          }
          ret = newToolbar;
        } else {
          // Any toolbar index other than 0 adds the group as a separate toolbar through
          // insertToolbar, and the result is read back from node.
          WysiwygConfigurationUpdate.insertToolbar(-1, toolbarGroup, node);
          ret = node.getOption("toolbar");
        }
        return ret;
      }
      
    }.perform();
  }
  
  /**
   * Remove the toolbar group at the specified index of the specified toolbar
   * 
   * @param toolbarGroupIndex
   *          Index of the toolbar group to remove
   * @param toolbarIndex
   *          Index of the toolbar that contains the gropup to remove
   * @param node
   *          The node to modify thanks to the toolbar configuration update
   */
  static void removeToolbarGroup(int toolbarGroupIndex, int toolbarIndex, WysiwygConfiguration node) {
    new UpdateActionHandler("toolbar", node) {

      @Override
      public Object doPerformCollection(ArrayList<Object> list) {
        if (toolbarIndex >= 0 && toolbarIndex < list.size()) {
          list.set(toolbarIndex, doPerformString((String) list.get(toolbarIndex)));
        }
        return list;
      }

      @Override
      public Object doPerformString(String option) {
        // Groups are counted from 0 between "|" separators. The text from the pipe before the
        // group up to the pipe after it is cut; the first group is cut with the pipe after it and
        // the last group up to the end. Example: "a | b | c" at group 1 gives "a | c".
        int first = toolbarGroupIndex > 0 ? toolbarGroupIndex - 1 : toolbarGroupIndex;
        int last = toolbarGroupIndex;
        int firstPipeIndex = toolbarGroupIndex > 0 ? StringUtils.ordinalIndexOf(option, "|", first + 1) : 0;
        int lastPipeIndex = StringUtils.ordinalIndexOf(option, "|", last + 1);
        lastPipeIndex = lastPipeIndex < 0 ? option.length() : toolbarGroupIndex > 0 ? lastPipeIndex : lastPipeIndex + 1;
        String newToolbar = option.substring(0, firstPipeIndex) + option.substring(lastPipeIndex);
        return newToolbar;
      }
      
    }.perform();
  }
  
  /**
   * Add the plugin to the last plugins configuration (search within the last plugins item - "plugins" option is an array)
   * 
   * @param plugin
   *          Name of the plugin to add. For example "bigtable", "markdown", "fullpage"
   * @param node
   *          The node to modify thanks to the plugin configuration update
   */
  static void insertPlugin(String plugin, WysiwygConfiguration node) {
    new UpdateActionHandler("plugins", node) {

      @Override
      public Object doPerformCollection(ArrayList<Object> list) {
        // The plugin is appended to the last entry only. An empty list makes set(-1) throw
        // IndexOutOfBoundsException.
        int lastItem = list.size() - 1;
        list.set(lastItem, list.get(lastItem) + "," + plugin);
        return list;
      }

      @Override
      public Object doPerformString(String option) {
        // Example: "lists,link" with "table" gives "lists,link,table".
        return option + "," + plugin;
      }
      
    }.perform();
  }

  /**
   * Remove all occurences of the given plugin inside the arrays that contains plugins configurations. 
   *
   * @param plugin
   *        Name of the plugin to remove. For example "bigtable", "markdown", "fullpage"
   * @param configuration
   *          The node to modify thanks to the plugin configuration update
   */
  public static void removePlugin(String plugin, WysiwygConfiguration configuration) {
    new UpdateActionHandler("plugins", configuration) {

      @Override
      public Object doPerformCollection(ArrayList<Object> list) {
        List<String> ret = new ArrayList<>();
        list.forEach(element -> {
          String plugins = (String) element;
          // indexOf is only a quick pre-test; the regex decides what is removed.
          if (plugins.indexOf(plugin) >= 0) {
            // Removes the name together with the separators before it, then strips any separators
            // left at the start. Example: "lists, link,table" without "link" gives "lists,table",
            // and without "lists" gives "link,table". The name is used as a regex as given.
            plugins = plugins.replaceAll("[\\s,]*\\b" + plugin + "\\b", "").replaceAll("^[\\s,]*", "");
          }
          ret.add(plugins);
        });
        return ret;
      }

      @Override
      public Object doPerformString(String option) {
        if (option.indexOf(plugin) >= 0) {
          option = option.replaceAll("[\\s,]*\\b" + plugin + "\\b", "").replaceAll("^[\\s,]*", "");
        }
        return option;
      }

    }.perform();
  }
  
  
  /**
   * Reads one option, hands it to the hook matching its type, and writes the hook's result back
   * under the same name. The default hooks return their input unchanged.
   */
  private static abstract class UpdateActionHandler {
    private WysiwygConfiguration config;
    private String option;
    
    /**
     * Construct a new {@link UpdateActionHandler}
     * 
     * @param option
     *          The option concerned by the update
     * @param config
     *          The configuration to update
     */
    public UpdateActionHandler(String option, WysiwygConfiguration config) {
      this.option = option;
      this.config = config;
    }
    
    /**
     * Execute the update
     */
    public void perform() {
      Object obj = config.getOption(option);
      // A missing option skips both hooks, and null is then stored under the option name.
      if (obj != null) {
        if (obj instanceof Collection) {
          // Hooks work on a copy, so the stored collection changes only through the write-back.
          ArrayList<Object> list = new ArrayList<>((Collection<Object>) obj);
          obj = doPerformCollection(list);
        } else {
          // A value that is not a collection, such as a number or boolean, is passed as text, and
          // the result replaces the typed value.
          obj = doPerformString(obj.toString());
        }
      }
      Map<String, Object> map = new HashMap<>();
      map.put(option, obj);
      config.putOptions(map);
    }

    /**
     * Update the option value hold in the given collection
     */
    public Object doPerformCollection(ArrayList<Object> list) {
      return list;
    }

    /**
     * Update the option value hold in the given string
     */
    public Object doPerformString(String option) {
      return option;
    }
  }
  
 /**
  * Replace whole-word occurrences of a word in a string by the replacement
  * (a null replacement removes the word).
  */
  static String replaceExactWord(String source, String wordToReplace, String replacement) {
    if (source == null) {
        return null;
    }

    if (wordToReplace == null) {
        return source;
    }

    replacement = Util.getString(replacement, "");

    // Quoting makes characters such as "." or "+" in the word match literally. The \b boundaries
    // keep "link" from matching inside "unlink".
    String regex = "\\b" + Pattern.quote(wordToReplace) + "\\b";

    // quoteReplacement keeps "$" and "\" in the replacement literal.
    String replaced = source.replaceAll(regex, Matcher.quoteReplacement(replacement));

    return replaced;
  }
}
