/*
 * Builds three lookup tables for card layout styles, each keyed by a style name of the form
 * "card-count-N-model-M" or "card-headlines-count-N-model-M". getMapCssLayout gives the number of
 * publications a style holds, getMapBigItems the slot names ("itemK") a style shows big, and
 * getMapSmallItems the slot names it shows small. The methods share no state: each call builds new
 * maps and lists from literals, so a caller can look up the same style name in all three results.
 * All three return a LinkedHashMap, so iteration follows the order of the put calls. A style name
 * absent from a map gives null from get, while a style present with no listed slots gives an empty
 * list.
 */
package com.daldator.jcms.jnews;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * <p>
 * Utility class for jNews template
 * </p>
 * 
 */
@SuppressWarnings("nls")
public class JNewsUtils {

  /**
   * <p>
   * Return a Map with all possible CSS styles of display for jNews and
   * the amount of publications associated with this style.
   * </p>
   * 
   * @return Map<String, Integer>.
   */
  static public LinkedHashMap<String, Integer> getMapCssLayout() {

    // Holds 65 distinct style keys, which equals JNewsManager.SIZEOFSTYLECSS, and the seven
    // headline keys at the top equal SIZEOFSTYLECSSHEADLINES, so adding or removing a style here
    // puts the table out of step with those constants unless they are changed too.
    LinkedHashMap<String, Integer> mapStyleCss = new LinkedHashMap<String, Integer>();
    // Each value equals the N written after "count-" in its key, e.g.
    // "card-headlines-count-3-model-2" maps to 3, so the count stored here and the count in the
    // name must be kept equal when a style is added.
    mapStyleCss.put("card-headlines-count-1-model-1", 1);
    mapStyleCss.put("card-headlines-count-2-model-1", 2);
    mapStyleCss.put("card-headlines-count-3-model-1", 3);
    mapStyleCss.put("card-headlines-count-3-model-2", 3);
    mapStyleCss.put("card-headlines-count-3-model-3", 3);
    mapStyleCss.put("card-headlines-count-4-model-1", 4);
    mapStyleCss.put("card-headlines-count-5-model-1", 5);
    // Plain card styles follow the headline ones; because a LinkedHashMap keeps insertion order,
    // iterating the result yields all headline styles first, then counts 1 to 10 in ascending
    // order with models ascending within each count.
    mapStyleCss.put("card-count-1-model-1", 1);
    mapStyleCss.put("card-count-2-model-1", 2);
    mapStyleCss.put("card-count-2-model-2", 2);
    mapStyleCss.put("card-count-2-model-3", 2);
    mapStyleCss.put("card-count-3-model-1", 3);
    mapStyleCss.put("card-count-3-model-2", 3);
    mapStyleCss.put("card-count-3-model-3", 3);
    mapStyleCss.put("card-count-3-model-4", 3);
    mapStyleCss.put("card-count-3-model-5", 3);
    mapStyleCss.put("card-count-3-model-6", 3);
    mapStyleCss.put("card-count-4-model-1", 4);
    mapStyleCss.put("card-count-4-model-2", 4);
    mapStyleCss.put("card-count-4-model-3", 4);
    mapStyleCss.put("card-count-4-model-4", 4);
    mapStyleCss.put("card-count-4-model-5", 4);
    mapStyleCss.put("card-count-4-model-6", 4);
    mapStyleCss.put("card-count-4-model-7", 4);
    mapStyleCss.put("card-count-4-model-8", 4);
    mapStyleCss.put("card-count-5-model-1", 5);
    mapStyleCss.put("card-count-5-model-2", 5);
    mapStyleCss.put("card-count-5-model-3", 5);
    mapStyleCss.put("card-count-5-model-4", 5);
    mapStyleCss.put("card-count-5-model-5", 5);
    mapStyleCss.put("card-count-5-model-6", 5);
    mapStyleCss.put("card-count-5-model-7", 5);
    mapStyleCss.put("card-count-5-model-8", 5);
    mapStyleCss.put("card-count-5-model-9", 5);
    mapStyleCss.put("card-count-6-model-1", 6);
    mapStyleCss.put("card-count-6-model-2", 6);
    mapStyleCss.put("card-count-6-model-3", 6);
    mapStyleCss.put("card-count-6-model-4", 6);
    mapStyleCss.put("card-count-6-model-5", 6);
    mapStyleCss.put("card-count-7-model-1", 7);
    mapStyleCss.put("card-count-7-model-2", 7);
    mapStyleCss.put("card-count-7-model-3", 7);
    mapStyleCss.put("card-count-7-model-4", 7);
    mapStyleCss.put("card-count-7-model-5", 7);
    mapStyleCss.put("card-count-7-model-6", 7);
    mapStyleCss.put("card-count-7-model-7", 7);
    mapStyleCss.put("card-count-7-model-8", 7);
    mapStyleCss.put("card-count-7-model-9", 7);
    // Model numbers restart for each count and are not contiguous across counts: count 7 runs to
    // model 10 while count 8 stops at model 3, so the model number alone does not identify a style
    // and the full key is needed.
    mapStyleCss.put("card-count-7-model-10", 7);
    mapStyleCss.put("card-count-8-model-1", 8);
    mapStyleCss.put("card-count-8-model-2", 8);
    mapStyleCss.put("card-count-8-model-3", 8);
    mapStyleCss.put("card-count-9-model-1", 9);
    mapStyleCss.put("card-count-9-model-2", 9);
    mapStyleCss.put("card-count-9-model-3", 9);
    mapStyleCss.put("card-count-9-model-4", 9);
    mapStyleCss.put("card-count-9-model-5", 9);
    mapStyleCss.put("card-count-9-model-6", 9);
    mapStyleCss.put("card-count-9-model-7", 9);
    mapStyleCss.put("card-count-9-model-8", 9);
    mapStyleCss.put("card-count-9-model-9", 9);
    mapStyleCss.put("card-count-9-model-10", 9);
    mapStyleCss.put("card-count-9-model-11", 9);
    mapStyleCss.put("card-count-10-model-1", 10);
    mapStyleCss.put("card-count-10-model-2", 10);

    // A new map is returned on every call, so a caller that removes or changes a style affects
    // only its own copy.
    return mapStyleCss;

  }

  /**
   * <p>
   * Return a Map with all possible CSS styles of display for jNews and
   * the big items for each style.
   * </p>
   * 
   * @return Map<String, List<String>>.
   */
  static public LinkedHashMap<String, List<String>> getMapBigItems() {

    // Keys use the style names of getMapCssLayout; each value lists the slots of that style shown
    // big, and styles that share the same slot list are grouped under one list instance.
    LinkedHashMap<String, List<String>> mapBigItems = new LinkedHashMap<String, List<String>>();
    // One empty list backs every style put below it, meaning those styles list no big slot; since
    // the same instance sits under several keys, adding to it through one key would change all of
    // them.
    List<String> listBigItems = new ArrayList<String>();
    mapBigItems.put("card-count-1-model-1", listBigItems);
    mapBigItems.put("card-count-3-model-1", listBigItems);
    mapBigItems.put("card-count-4-model-1", listBigItems);
    mapBigItems.put("card-count-4-model-5", listBigItems);
    mapBigItems.put("card-count-5-model-1", listBigItems);
    mapBigItems.put("card-count-5-model-3", listBigItems);
    mapBigItems.put("card-count-5-model-4", listBigItems);
    mapBigItems.put("card-count-8-model-1", listBigItems);
    mapBigItems.put("card-count-8-model-2", listBigItems);
    mapBigItems.put("card-count-9-model-2", listBigItems);
    mapBigItems.put("card-count-10-model-2", listBigItems);

    // Styles in this group show only the first slot big, e.g. "card-count-6-model-1" maps to
    // ["item1"] and getMapSmallItems lists item2 to item6 for it, so the two maps together name
    // all six slots.
    List<String> listBigItems1 = new ArrayList<String>();
    listBigItems1.add("item1");
    mapBigItems.put("card-headlines-count-1-model-1", listBigItems1);
    mapBigItems.put("card-count-2-model-2", listBigItems1);
    mapBigItems.put("card-count-3-model-2", listBigItems1);
    mapBigItems.put("card-count-4-model-6", listBigItems1);
    mapBigItems.put("card-count-5-model-2", listBigItems1);
    mapBigItems.put("card-count-5-model-5", listBigItems1);
    mapBigItems.put("card-count-6-model-1", listBigItems1);
    mapBigItems.put("card-count-6-model-2", listBigItems1);
    mapBigItems.put("card-count-7-model-1", listBigItems1);
    mapBigItems.put("card-count-7-model-4", listBigItems1);
    mapBigItems.put("card-count-9-model-1", listBigItems1);
    mapBigItems.put("card-count-9-model-3", listBigItems1);
    mapBigItems.put("card-count-10-model-1", listBigItems1);

    // The single-entry groups from here to item9 each move the big slot one position further, from
    // item2 (e.g. "card-count-7-model-2") up to item9, which only "card-count-9-model-11" uses.
    List<String> listBigItems2 = new ArrayList<String>();
    listBigItems2.add("item2");
    mapBigItems.put("card-count-2-model-3", listBigItems2);
    mapBigItems.put("card-count-3-model-5", listBigItems2);
    mapBigItems.put("card-count-5-model-6", listBigItems2);
    mapBigItems.put("card-count-7-model-2", listBigItems2);
    mapBigItems.put("card-count-7-model-5", listBigItems2);
    mapBigItems.put("card-count-9-model-4", listBigItems2);

    List<String> listBigItems3 = new ArrayList<String>();
    listBigItems3.add("item3");
    mapBigItems.put("card-count-3-model-6", listBigItems3);
    mapBigItems.put("card-count-5-model-7", listBigItems3);
    mapBigItems.put("card-count-7-model-6", listBigItems3);
    mapBigItems.put("card-count-9-model-5", listBigItems3);

    List<String> listBigItems4 = new ArrayList<String>();
    listBigItems4.add("item4");
    mapBigItems.put("card-count-5-model-8", listBigItems4);
    mapBigItems.put("card-count-7-model-7", listBigItems4);
    mapBigItems.put("card-count-9-model-6", listBigItems4);

    List<String> listBigItems5 = new ArrayList<String>();
    listBigItems5.add("item5");
    mapBigItems.put("card-count-5-model-9", listBigItems5);
    mapBigItems.put("card-count-7-model-8", listBigItems5);
    mapBigItems.put("card-count-9-model-7", listBigItems5);

    List<String> listBigItems6 = new ArrayList<String>();
    listBigItems6.add("item6");
    mapBigItems.put("card-count-7-model-9", listBigItems6);
    mapBigItems.put("card-count-9-model-8", listBigItems6);

    List<String> listBigItems7 = new ArrayList<String>();
    listBigItems7.add("item7");
    mapBigItems.put("card-count-7-model-10", listBigItems7);
    mapBigItems.put("card-count-9-model-9", listBigItems7);

    List<String> listBigItems8 = new ArrayList<String>();
    listBigItems8.add("item8");
    mapBigItems.put("card-count-9-model-10", listBigItems8);

    List<String> listBigItems9 = new ArrayList<String>();
    listBigItems9.add("item9");
    mapBigItems.put("card-count-9-model-11", listBigItems9);

    // Lists with several entries mark more than one slot as big; "card-count-2-model-1" maps to
    // ["item1", "item2"], so both slots of that two-publication card are big and its small list is
    // the empty one.
    List<String> listBigItems12 = new ArrayList<String>();
    listBigItems12.add("item1");
    listBigItems12.add("item2");
    mapBigItems.put("card-headlines-count-2-model-1", listBigItems12);
    mapBigItems.put("card-count-2-model-1", listBigItems12);

    // All three-slot headline styles share this list, so each of their three slots is listed big
    // while getMapSmallItems gives them the empty list.
    List<String> listBigItems3_1 = new ArrayList<String>();
    listBigItems3_1.add("item1");
    listBigItems3_1.add("item2");
    listBigItems3_1.add("item3");
    mapBigItems.put("card-headlines-count-3-model-1", listBigItems3_1);
    mapBigItems.put("card-headlines-count-3-model-2", listBigItems3_1);
    mapBigItems.put("card-headlines-count-3-model-3", listBigItems3_1);
    mapBigItems.put("card-count-3-model-3", listBigItems3_1);
    mapBigItems.put("card-count-3-model-4", listBigItems3_1);

    List<String> listBigItems4_1 = new ArrayList<String>();
    listBigItems4_1.add("item1");
    listBigItems4_1.add("item2");
    listBigItems4_1.add("item3");
    listBigItems4_1.add("item4");
    mapBigItems.put("card-headlines-count-4-model-1", listBigItems4_1);
    mapBigItems.put("card-count-4-model-2", listBigItems4_1);
    mapBigItems.put("card-count-4-model-3", listBigItems4_1);
    mapBigItems.put("card-count-4-model-7", listBigItems4_1);
    mapBigItems.put("card-count-4-model-8", listBigItems4_1);
    
    // Only "card-headlines-count-5-model-1" uses this five-entry list; it is a separate instance
    // from listBigItems4_1 even though it starts with the same four names.
    List<String> listBigItems5_1 = new ArrayList<String>();
    listBigItems5_1.add("item1");
    listBigItems5_1.add("item2");
    listBigItems5_1.add("item3");
    listBigItems5_1.add("item4");
    listBigItems5_1.add("item5");
    mapBigItems.put("card-headlines-count-5-model-1", listBigItems5_1);
    
    // From here on the lists name slots that are not consecutive, e.g. "card-count-4-model-4" is
    // big at item2 and item4 and small at item1 and item3 through listSmallItems1_2 in
    // getMapSmallItems.
    List<String> listBigItems1_2 = new ArrayList<String>();
    listBigItems1_2.add("item2");
    listBigItems1_2.add("item4");
    mapBigItems.put("card-count-4-model-4", listBigItems1_2);

    List<String> listBigItems1_3 = new ArrayList<String>();
    listBigItems1_3.add("item1");
    listBigItems1_3.add("item4");
    mapBigItems.put("card-count-6-model-3", listBigItems1_3);

    List<String> listBigItems1_4 = new ArrayList<String>();
    listBigItems1_4.add("item1");
    listBigItems1_4.add("item6");
    mapBigItems.put("card-count-6-model-4", listBigItems1_4);
    mapBigItems.put("card-count-6-model-5", listBigItems1_4);

    List<String> listBigItems1_5 = new ArrayList<String>();
    listBigItems1_5.add("item1");
    listBigItems1_5.add("item2");
    listBigItems1_5.add("item6");
    listBigItems1_5.add("item7");
    mapBigItems.put("card-count-7-model-3", listBigItems1_5);

    // "card-count-8-model-3" lists item4 and item5 as big while its small list is the empty one,
    // so the other six slots of that eight-publication style are named in neither map.
    List<String> listBigItems4_5 = new ArrayList<String>();
    listBigItems4_5.add("item4");
    listBigItems4_5.add("item5");
    mapBigItems.put("card-count-8-model-3", listBigItems4_5);

    // As in getMapCssLayout, the map and every list in it are created anew on each call.
    return mapBigItems;

  }

  /**
   * <p>
   * Return a Map with all possible CSS styles of display for jNews and
   * the small items for each style.
   * </p>
   * 
   * @return Map<String, List<String>>.
   */
  static public LinkedHashMap<String, List<String>> getMapSmallItems() {

    // Built in the same shape as getMapBigItems: for many styles the big and small lists together
    // cover item1 to itemN, but not for all, e.g. "card-count-9-model-2" has the empty list in
    // both maps.
    LinkedHashMap<String, List<String>> mapSmallItems = new LinkedHashMap<String, List<String>>();
    // Every headline style is put on this shared empty list, and getMapBigItems lists all their
    // slots as big, e.g. "card-headlines-count-4-model-1" has item1 to item4 there.
    List<String> listSmallItems = new ArrayList<String>();
    mapSmallItems.put("card-count-1-model-1", listSmallItems);
    mapSmallItems.put("card-count-2-model-1", listSmallItems);
    mapSmallItems.put("card-count-2-model-2", listSmallItems);
    mapSmallItems.put("card-count-2-model-3", listSmallItems);
    mapSmallItems.put("card-count-3-model-1", listSmallItems);
    mapSmallItems.put("card-count-3-model-3", listSmallItems);
    mapSmallItems.put("card-count-3-model-4", listSmallItems);
    mapSmallItems.put("card-count-4-model-2", listSmallItems);
    mapSmallItems.put("card-count-4-model-3", listSmallItems);
    mapSmallItems.put("card-count-4-model-5", listSmallItems);
    mapSmallItems.put("card-count-4-model-7", listSmallItems);
    mapSmallItems.put("card-count-4-model-8", listSmallItems);
    mapSmallItems.put("card-count-7-model-3", listSmallItems);
    mapSmallItems.put("card-count-8-model-3", listSmallItems);
    mapSmallItems.put("card-count-9-model-2", listSmallItems);
    mapSmallItems.put("card-headlines-count-1-model-1", listSmallItems);
    mapSmallItems.put("card-headlines-count-2-model-1", listSmallItems);
    mapSmallItems.put("card-headlines-count-3-model-1", listSmallItems);
    mapSmallItems.put("card-headlines-count-3-model-2", listSmallItems);
    mapSmallItems.put("card-headlines-count-3-model-3", listSmallItems);
    mapSmallItems.put("card-headlines-count-4-model-1", listSmallItems);
    mapSmallItems.put("card-headlines-count-5-model-1", listSmallItems);

    // "card-count-3-model-6" is small at item1 and item2 and getMapBigItems gives it ["item3"], so
    // its big slot is the last one.
    List<String> listSmallItems1 = new ArrayList<String>();
    listSmallItems1.add("item1");
    listSmallItems1.add("item2");
    mapSmallItems.put("card-count-3-model-6", listSmallItems1);

    List<String> listSmallItems1_1 = new ArrayList<String>();
    listSmallItems1_1.add("item2");
    listSmallItems1_1.add("item3");
    mapSmallItems.put("card-count-3-model-2", listSmallItems1_1);

    List<String> listSmallItems1_2 = new ArrayList<String>();
    listSmallItems1_2.add("item1");
    listSmallItems1_2.add("item3");
    mapSmallItems.put("card-count-3-model-5", listSmallItems1_2);
    mapSmallItems.put("card-count-4-model-4", listSmallItems1_2);

    List<String> listSmallItems1_3 = new ArrayList<String>();
    listSmallItems1_3.add("item2");
    listSmallItems1_3.add("item3");
    listSmallItems1_3.add("item4");
    mapSmallItems.put("card-count-4-model-6", listSmallItems1_3);

    List<String> listSmallItems1_4 = new ArrayList<String>();
    listSmallItems1_4.add("item2");
    listSmallItems1_4.add("item3");
    listSmallItems1_4.add("item4");
    listSmallItems1_4.add("item5");
    mapSmallItems.put("card-count-5-model-5", listSmallItems1_4);

    List<String> listSmallItems1_5 = new ArrayList<String>();
    listSmallItems1_5.add("item1");
    listSmallItems1_5.add("item3");
    listSmallItems1_5.add("item4");
    listSmallItems1_5.add("item5");
    mapSmallItems.put("card-count-5-model-6", listSmallItems1_5);

    List<String> listSmallItems1_6 = new ArrayList<String>();
    listSmallItems1_6.add("item1");
    listSmallItems1_6.add("item2");
    listSmallItems1_6.add("item4");
    listSmallItems1_6.add("item5");
    mapSmallItems.put("card-count-5-model-7", listSmallItems1_6);

    List<String> listSmallItems1_7 = new ArrayList<String>();
    listSmallItems1_7.add("item1");
    listSmallItems1_7.add("item2");
    listSmallItems1_7.add("item3");
    listSmallItems1_7.add("item5");
    mapSmallItems.put("card-count-5-model-8", listSmallItems1_7);

    List<String> listSmallItems1_8 = new ArrayList<String>();
    listSmallItems1_8.add("item1");
    listSmallItems1_8.add("item2");
    listSmallItems1_8.add("item3");
    listSmallItems1_8.add("item4");
    mapSmallItems.put("card-count-4-model-1", listSmallItems1_8);
    mapSmallItems.put("card-count-5-model-9", listSmallItems1_8);

    // Shared by three styles: for "card-count-5-model-2" it complements the big ["item1"], while
    // the two six-publication styles pair it with big item1 and item6, so all six slots are
    // covered.
    List<String> listSmallItems1_9 = new ArrayList<String>();
    listSmallItems1_9.add("item2");
    listSmallItems1_9.add("item3");
    listSmallItems1_9.add("item4");
    listSmallItems1_9.add("item5");
    mapSmallItems.put("card-count-5-model-2", listSmallItems1_9);
    mapSmallItems.put("card-count-6-model-4", listSmallItems1_9);
    mapSmallItems.put("card-count-6-model-5", listSmallItems1_9);

    // "card-count-10-model-2" lists only item4 to item7 as small and gets the empty big list, so
    // with its count of 10 in getMapCssLayout six of its slots appear in neither map.
    List<String> listSmallItems1_10 = new ArrayList<String>();
    listSmallItems1_10.add("item4");
    listSmallItems1_10.add("item5");
    listSmallItems1_10.add("item6");
    listSmallItems1_10.add("item7");
    mapSmallItems.put("card-count-10-model-2", listSmallItems1_10);

    List<String> listSmallItems1_11 = new ArrayList<String>();
    listSmallItems1_11.add("item1");
    listSmallItems1_11.add("item2");
    listSmallItems1_11.add("item3");
    listSmallItems1_11.add("item4");
    listSmallItems1_11.add("item5");
    mapSmallItems.put("card-count-5-model-1", listSmallItems1_11);
    mapSmallItems.put("card-count-5-model-3", listSmallItems1_11);
    mapSmallItems.put("card-count-5-model-4", listSmallItems1_11);

    // Shared by two six-publication styles that both take item1 as their only big slot, so item2
    // to item6 complete the card.
    List<String> listSmallItems1_12 = new ArrayList<String>();
    listSmallItems1_12.add("item2");
    listSmallItems1_12.add("item3");
    listSmallItems1_12.add("item4");
    listSmallItems1_12.add("item5");
    listSmallItems1_12.add("item6");
    mapSmallItems.put("card-count-6-model-1", listSmallItems1_12);
    mapSmallItems.put("card-count-6-model-2", listSmallItems1_12);

    List<String> listSmallItems1_13 = new ArrayList<String>();
    listSmallItems1_13.add("item2");
    listSmallItems1_13.add("item3");
    listSmallItems1_13.add("item5");
    listSmallItems1_13.add("item6");
    mapSmallItems.put("card-count-6-model-3", listSmallItems1_13);

    // The seven-publication lists from here to listSmallItems2_0 each leave out exactly the slot
    // that getMapBigItems marks big, e.g. listSmallItems1_16 for "card-count-7-model-6" omits
    // item3 and its big list is ["item3"].
    List<String> listSmallItems1_14 = new ArrayList<String>();
    listSmallItems1_14.add("item2");
    listSmallItems1_14.add("item3");
    listSmallItems1_14.add("item4");
    listSmallItems1_14.add("item5");
    listSmallItems1_14.add("item6");
    listSmallItems1_14.add("item7");
    mapSmallItems.put("card-count-7-model-1", listSmallItems1_14);
    mapSmallItems.put("card-count-7-model-4", listSmallItems1_14);

    List<String> listSmallItems1_15 = new ArrayList<String>();
    listSmallItems1_15.add("item1");
    listSmallItems1_15.add("item3");
    listSmallItems1_15.add("item4");
    listSmallItems1_15.add("item5");
    listSmallItems1_15.add("item6");
    listSmallItems1_15.add("item7");
    mapSmallItems.put("card-count-7-model-2", listSmallItems1_15);
    mapSmallItems.put("card-count-7-model-5", listSmallItems1_15);

    List<String> listSmallItems1_16 = new ArrayList<String>();
    listSmallItems1_16.add("item1");
    listSmallItems1_16.add("item2");
    listSmallItems1_16.add("item4");
    listSmallItems1_16.add("item5");
    listSmallItems1_16.add("item6");
    listSmallItems1_16.add("item7");
    mapSmallItems.put("card-count-7-model-6", listSmallItems1_16);

    List<String> listSmallItems1_17 = new ArrayList<String>();
    listSmallItems1_17.add("item1");
    listSmallItems1_17.add("item2");
    listSmallItems1_17.add("item3");
    listSmallItems1_17.add("item5");
    listSmallItems1_17.add("item6");
    listSmallItems1_17.add("item7");
    mapSmallItems.put("card-count-7-model-7", listSmallItems1_17);

    List<String> listSmallItems1_18 = new ArrayList<String>();
    listSmallItems1_18.add("item1");
    listSmallItems1_18.add("item2");
    listSmallItems1_18.add("item3");
    listSmallItems1_18.add("item4");
    listSmallItems1_18.add("item6");
    listSmallItems1_18.add("item7");
    mapSmallItems.put("card-count-7-model-8", listSmallItems1_18);

    List<String> listSmallItems1_19 = new ArrayList<String>();
    listSmallItems1_19.add("item1");
    listSmallItems1_19.add("item2");
    listSmallItems1_19.add("item3");
    listSmallItems1_19.add("item4");
    listSmallItems1_19.add("item5");
    listSmallItems1_19.add("item7");
    mapSmallItems.put("card-count-7-model-9", listSmallItems1_19);

    List<String> listSmallItems2_0 = new ArrayList<String>();
    listSmallItems2_0.add("item1");
    listSmallItems2_0.add("item2");
    listSmallItems2_0.add("item3");
    listSmallItems2_0.add("item4");
    listSmallItems2_0.add("item5");
    listSmallItems2_0.add("item6");
    mapSmallItems.put("card-count-7-model-10", listSmallItems2_0);

    // Same pattern for nine-publication styles: listSmallItems2_1 to listSmallItems2_8 each hold
    // eight of item1 to item9 and omit the big slot, e.g. "card-count-9-model-7" omits item5 and
    // its big list is ["item5"].
    List<String> listSmallItems2_1 = new ArrayList<String>();
    listSmallItems2_1.add("item2");
    listSmallItems2_1.add("item3");
    listSmallItems2_1.add("item4");
    listSmallItems2_1.add("item5");
    listSmallItems2_1.add("item6");
    listSmallItems2_1.add("item7");
    listSmallItems2_1.add("item8");
    listSmallItems2_1.add("item9");
    mapSmallItems.put("card-count-9-model-3", listSmallItems2_1);

    List<String> listSmallItems2_2 = new ArrayList<String>();
    listSmallItems2_2.add("item1");
    listSmallItems2_2.add("item3");
    listSmallItems2_2.add("item4");
    listSmallItems2_2.add("item5");
    listSmallItems2_2.add("item6");
    listSmallItems2_2.add("item7");
    listSmallItems2_2.add("item8");
    listSmallItems2_2.add("item9");
    mapSmallItems.put("card-count-9-model-4", listSmallItems2_2);

    List<String> listSmallItems2_3 = new ArrayList<String>();
    listSmallItems2_3.add("item1");
    listSmallItems2_3.add("item2");
    listSmallItems2_3.add("item4");
    listSmallItems2_3.add("item5");
    listSmallItems2_3.add("item6");
    listSmallItems2_3.add("item7");
    listSmallItems2_3.add("item8");
    listSmallItems2_3.add("item9");
    mapSmallItems.put("card-count-9-model-5", listSmallItems2_3);

    List<String> listSmallItems2_4 = new ArrayList<String>();
    listSmallItems2_4.add("item1");
    listSmallItems2_4.add("item2");
    listSmallItems2_4.add("item3");
    listSmallItems2_4.add("item5");
    listSmallItems2_4.add("item6");
    listSmallItems2_4.add("item7");
    listSmallItems2_4.add("item8");
    listSmallItems2_4.add("item9");
    mapSmallItems.put("card-count-9-model-6", listSmallItems2_4);

    List<String> listSmallItems2_5 = new ArrayList<String>();
    listSmallItems2_5.add("item1");
    listSmallItems2_5.add("item2");
    listSmallItems2_5.add("item3");
    listSmallItems2_5.add("item4");
    listSmallItems2_5.add("item6");
    listSmallItems2_5.add("item7");
    listSmallItems2_5.add("item8");
    listSmallItems2_5.add("item9");
    mapSmallItems.put("card-count-9-model-7", listSmallItems2_5);

    List<String> listSmallItems2_6 = new ArrayList<String>();
    listSmallItems2_6.add("item1");
    listSmallItems2_6.add("item2");
    listSmallItems2_6.add("item3");
    listSmallItems2_6.add("item4");
    listSmallItems2_6.add("item5");
    listSmallItems2_6.add("item7");
    listSmallItems2_6.add("item8");
    listSmallItems2_6.add("item9");
    mapSmallItems.put("card-count-9-model-8", listSmallItems2_6);

    List<String> listSmallItems2_7 = new ArrayList<String>();
    listSmallItems2_7.add("item1");
    listSmallItems2_7.add("item2");
    listSmallItems2_7.add("item3");
    listSmallItems2_7.add("item4");
    listSmallItems2_7.add("item5");
    listSmallItems2_7.add("item6");
    listSmallItems2_7.add("item8");
    listSmallItems2_7.add("item9");
    mapSmallItems.put("card-count-9-model-9", listSmallItems2_7);

    List<String> listSmallItems2_8 = new ArrayList<String>();
    listSmallItems2_8.add("item1");
    listSmallItems2_8.add("item2");
    listSmallItems2_8.add("item3");
    listSmallItems2_8.add("item4");
    listSmallItems2_8.add("item5");
    listSmallItems2_8.add("item6");
    listSmallItems2_8.add("item7");
    listSmallItems2_8.add("item9");
    mapSmallItems.put("card-count-9-model-10", listSmallItems2_8);

    // Holds item1 to item8 and is shared by the two eight-publication styles whose big list is
    // empty and by "card-count-9-model-11", whose big list adds item9.
    List<String> listSmallItems2_9 = new ArrayList<String>();
    listSmallItems2_9.add("item1");
    listSmallItems2_9.add("item2");
    listSmallItems2_9.add("item3");
    listSmallItems2_9.add("item4");
    listSmallItems2_9.add("item5");
    listSmallItems2_9.add("item6");
    listSmallItems2_9.add("item7");
    listSmallItems2_9.add("item8");
    mapSmallItems.put("card-count-8-model-1", listSmallItems2_9);
    mapSmallItems.put("card-count-8-model-2", listSmallItems2_9);
    mapSmallItems.put("card-count-9-model-11", listSmallItems2_9);

    List<String> listSmallItems3_0 = new ArrayList<String>();
    listSmallItems3_0.add("item2");
    listSmallItems3_0.add("item3");
    listSmallItems3_0.add("item4");
    listSmallItems3_0.add("item5");
    listSmallItems3_0.add("item6");
    listSmallItems3_0.add("item7");
    listSmallItems3_0.add("item8");
    listSmallItems3_0.add("item9");
    mapSmallItems.put("card-count-9-model-1", listSmallItems3_0);

    // The only list naming item10; "card-count-10-model-1" takes it together with the big
    // ["item1"], so the two maps cover all ten of its slots.
    List<String> listSmallItems3_1 = new ArrayList<String>();
    listSmallItems3_1.add("item2");
    listSmallItems3_1.add("item3");
    listSmallItems3_1.add("item4");
    listSmallItems3_1.add("item5");
    listSmallItems3_1.add("item6");
    listSmallItems3_1.add("item7");
    listSmallItems3_1.add("item8");
    listSmallItems3_1.add("item9");
    listSmallItems3_1.add("item10");
    mapSmallItems.put("card-count-10-model-1", listSmallItems3_1);
    
    // Callers may change the returned map or lists without affecting later calls, but one change
    // to a shared list shows under every key that holds it.
    return mapSmallItems;

  }

}
