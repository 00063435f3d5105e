package com.daldator.jcms;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.DBDataRevisionManager;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.BasicStorable;
import com.daldator.jstore.LogException;
import com.daldator.jstore.Storable;
import com.daldator.jstore.Store;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.iterators.IteratorChain;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Channel implements JcmsConstants, JPropertiesListener {

  /** The Logger instance */
  private static final Logger     logger                    = Logger.getLogger(Channel.class);

  /** The internal jcms channel store <b>protected<b> if someone need to access it.
      We must use the channel API instead */
  protected Store                 store;

  /** Data write access status */
  protected boolean               isDataWriteEnabled        = false;

  protected boolean               isDataWriteEnabledComputed = false;

  protected boolean               isWebdavEnable            = false;
  
  protected boolean               isWebdavEnableComputed    = false;

  /** {@link PublicationListener} */
  protected PublicationListener   pubListener; 

  /** {@link HibernateManager} */
  private HibernateManager        hibernateMgr; 

  /** Mapping between classes objects and their instances 
   * Instances in this Map are DataSets 
   */
  protected Map<Class<? extends Data>, Set<Data>>  class2dataSet              = new HashMap<Class<? extends Data>, Set<Data>>();

  /** The cached list of core types */
  protected ArrayList<Class<? extends Publication>> coreTypeList;

  /** Map from a language to the list of all Publication types sorted by their label in that language */
  protected Map<String, List<Class<? extends Publication>>>  publicationTypeMap;

  /** The {@link CategoryRight} with the Jcms root as unique root */
  protected CategoryRight         rootCategoryRight;

  /** The {@link CategoryRight} with an empty root list, may be assigned to {@link Member} which can only publish content without any category */
  protected CategoryRight         noCategoryRight;
  
  /** All loaded publications without categories  */
  protected Set<Publication>      pubWithoutCategories      = Collections.synchronizedSet(new HashSet<Publication>());

  protected Class<?>[]            publicationSuperTypes     = null;
  
  public List<? extends Storable> getVersionList(String jcmsId) throws LogException {
    if (jcmsId == null) {
      return null;
    }
    List<? extends Storable> list = null;
    // Ids recognised as database data read their revisions from the revision manager; other ids
    // read the store's version list.
    if(HibernateUtil.isDBDataJcmsId(jcmsId)) {
      list = DBDataRevisionManager.getInstance().getRevisionDataList(jcmsId);
    } else {
      list = store.getVersionList(jcmsId);
    }
    updateMinorVersion(list);
    return Collections.unmodifiableList(list);
  }
  
  /**
   * Numbers minor versions in list order and restarts at 0 whenever the major version changes, so
   * the list must be grouped by major version. For example majors 1,1,2,2,2 give minors 0,1,0,1,2.
   * Only the first element is type-checked; the cast assumes every element is a Publication. The
   * objects themselves are changed.
   */
  private void updateMinorVersion(List<?> pubList){
    if(pubList == null || pubList.size() == 0 || !(pubList.get(0) instanceof Publication)){
      return;
    }
    int currentMajorVersion = 0;
    int minorVersion = -1;
    for(Publication pub: (List<Publication>)pubList){
      if(pub.getMajorVersion() != currentMajorVersion){
        minorVersion = 0;
        currentMajorVersion = pub.getMajorVersion();
      }
      pub.setMinorVersion(minorVersion);
      minorVersion++;
    }
  }

  public TreeSet<? extends Storable> getDeletedSet(Class<? extends Storable> c) throws LogException {
    // Returns null for a null class or one that is not Storable.
    if (c == null || !Storable.class.isAssignableFrom(c)) {
      return null;
    }
    return store.getDeletedSet(c);
  }

  /**
   *  Get the super classes used to populate the treeView which lists types <br/>
   *  {@link Content} (leaf, store and DBData) <br/>
   *  {@link UserContent}  (leaf, store and DBData) <br/>
   *  {@link PortalElement}  (leaf and store) <br/>
   *  {@link Form} (leaf and store) <br/>
   *  
   *  @return an array of 4 class descendants of {@link Publication}
   */
  public Class<?>[] getPublicationSuperTypes() {
    // The same array is returned on every call; callers share it.
    if (publicationSuperTypes == null) {
      publicationSuperTypes = new Class<?>[] { Content.class, UserContent.class, PortalElement.class, Form.class };
    }
    return publicationSuperTypes;
  }

  /**
   * Get the list of known publication types
   * This method returns a list which contains all publications classes of
   * the application for the current language
   * @return a list of Class
   */
  public List<Class<? extends Publication>> getPublicationTypeList() {
    return getPublicationTypeList(null);
  }

  /**
   * Get the list of known publication types.
   * This method returns a list which contains all publications classes of
   * the application for the given language. If called with a language which
   * is not part of getLanguageList() it will return the publication type
   * list for the current language.
   * @param the language for the type list
   * @return a list of Class
   */
  public List<Class<? extends Publication>> getPublicationTypeList(final String lang) {
    // The map is built once for every language in getLanguageList and is then reused; later type
    // changes are not reflected.
    if (publicationTypeMap == null) {
      publicationTypeMap = new HashMap<String, List<Class<? extends Publication>>>();
      for (String curLang : getLanguageList()) {
        List<Class<? extends Publication>> curList = new ArrayList<Class<? extends Publication>>();
        curList.addAll(getCustomTypeList());
        curList.addAll(getCoreTypeList());
        Collections.sort(curList, new TypeLabelComparator(curLang));
        publicationTypeMap.put(curLang, curList);
      }
    }
    String mylang = lang;
    if (lang == null) {
      mylang = getLanguage();
    }
    // A language with no entry falls back to the list of the current language.
    List<Class<? extends Publication>> list = publicationTypeMap.get(mylang);
    if (list != null) {
      return list;
    }
    return publicationTypeMap.get(getLanguage());

  }

  public class TypeLabelComparator implements Comparator {
    String lang;

    public TypeLabelComparator(String l) {
      lang = l;
    }

    public int compare(Object o1, Object o2) {
      Class t1 = (Class) o1;
      Class t2 = (Class) o2;
      String label1 = getTypeLabel(t1, lang);
      String label2 = getTypeLabel(t2, lang);
      // When either label is missing, the two types are ordered by class name instead.
      if (label1 == null || label2 == null) {
        return t1.getName().compareTo(t2.getName());
      }
      return label1.compareTo(label2);
    }
  }

  public TypeLabelComparator getTypeLabelComparator(String lang) {
    return new TypeLabelComparator(lang);
  }

  /**
   * This method returns a list which contains all core publication classes of
   * the application.
   * @return an ArrayList of Class
   */
  public ArrayList<Class<? extends Publication>> getCoreTypeList() {
    // Built once and returned directly; changes made by a caller affect every later call.
    if (coreTypeList == null) {
      coreTypeList = new ArrayList<Class<? extends Publication>>();
      coreTypeList.add(FileDocument.class);
      coreTypeList.add(DBFileDocument.class);
    }
    return coreTypeList;
  }

  /**
   * This method returns a list which contains all publication classes which
   * are sub classes of the given class, for instance you may call
   * getSubTypeList(FileDocument.class) to retreive all FileDocument sub classes
   * It will call getSubTypeList(Class, String) with a null lang
   */
  public <T> List<Class<? extends T>> getSubTypeList(Class<T> clazz) {
    return getSubTypeList(clazz, null);
  }
  
  /**
   * This method returns a list which contains all publication classes which are
   * sub classes of the given class, for instance you may call
   * getSubTypeList(FileDocument.class) to retreive all FileDocument sub classes
   * 
   */
  public <T> List<Class<? extends T>> getSubTypeList(Class<T> clazz, String lang) {
    List<Class<? extends T>> subList = new ArrayList<Class<? extends T>>();
    for (Class<? extends Publication> curClass : getPublicationTypeList(lang)) {
      // Only active types are kept, and clazz itself is included when it is a listed publication
      // type. The order follows the label order of the type list.
      if (clazz.isAssignableFrom(curClass) && getTypeEntry(curClass).isActive()) {
        subList.add((Class<? extends T>) curClass);
      }
    }
    return subList;
  }

  public <T> ArrayList<Class<? extends T>> getPublishableSubTypeList(Class<T> clazz, Member currentMember) {
    List<Class<? extends T>> list = getSubTypeList(clazz);
    ArrayList<Class<? extends T>> publishableList = new ArrayList<Class<? extends T>>();
    // A null member can publish nothing, so the result is empty.
    if (currentMember == null) {
      return publishableList;
    }
    for (Class<? extends T> l : list) {
      TypeEntry entry = getTypeEntry(l);
      if(entry.isActive() && !entry.isAbstract() && currentMember.canPublish(l)) {
        publishableList.add(l);
      }
    }
    return publishableList;
  }

  /**
   * Get the {@link DataRight Data rights} matching the given right characteristics, eventually create a new one if none of the existing {@link DataRight} matches parameters
   * 
   * @param publishable          whether the member should be able to publish content
   * @param updateable           whether the member should be able to updatable content (from other members)
   * @param deletable            whether the member should be able to deletable content (from other members)
   * @param create               whether a new {@link DataRight} is created when none matches
   * @return                     the {@link DataRight} stored in the cje matching the given parameters, null if no such {@link DataRight} exists
   */
  public DataRight getDataRight(final boolean publishable,
                                       final boolean updateable,
                                       final boolean deletable,
                                       final boolean create) {
    // Newest first, so when several rights match the flags the most recently created one is
    // returned.
    TreeSet<DataRight> rightSet = new TreeSet<DataRight>(new ReverseComparator(Data.getCdateComparator()));
    rightSet.addAll(getDataSet(DataRight.class));
    TreeSet<CategoryRight> catRightSet = getDataSet(CategoryRight.class);
    if (Util.notEmpty(catRightSet)) {
      // The DataRight set also holds instances filed under subclasses; removing the CategoryRight
      // set keeps category rights out of the match.
      rightSet.removeAll(catRightSet);
    }
    for (DataRight right : rightSet) {
      // Flags are tested with a null member, so only the right's own settings are compared.
      if (    right.canPublish(null) == publishable
           && right.canUpdateOther(null) == updateable
           && right.canDeleteOther(null) == deletable ) {
        return right;
      }
    }
    if(create) {
      DataRight right = new DataRight(publishable, updateable, deletable, getDefaultAdmin(), null);
      right.performCreate(null);
      return right;
    } else {
      return null;
    }
  }

  /**
   * Get the Right that has no root {@link Category Categories}.
   * Create the Right if no Right was found.
   */
  public CategoryRight getNoCategoryRight() {
    // Search one CategoryRight that has no Category
    if (noCategoryRight == null) {
      // Create and search in sorted Set (most recent first)
      TreeSet<CategoryRight> rightSet = new TreeSet<CategoryRight>(new ReverseComparator(Data.getCdateComparator()));
      // Newest first, so the most recently created right with no root category is chosen. The
      // result is cached, including a right created below.
      rightSet.addAll(getDataSet(CategoryRight.class));
      for (CategoryRight right : rightSet) {
        if (Util.isEmpty(right.getRoots())) {
          noCategoryRight = right;
          break;
        }
      }
    }
    
    // Reached only when no stored right has empty roots; the new right is created by the default
    // admin and cached.
    if (noCategoryRight == null) {
      noCategoryRight = new CategoryRight(new HashSet<Category>(), 0, false, false, false, getDefaultAdmin(), null);
      noCategoryRight.performCreate(null);
    }
    
    return noCategoryRight;
  }

  /**
   * Get the publishing Right whose roots contain the {@link Category#getRootCategory() root}
   * {@link Category}. Return null if no Right was found.
   */
  public CategoryRight getRootCategoryRight() {
    // Only a found right is cached; while none exists, every call scans the rights again and
    // returns null.
    if (rootCategoryRight == null) {
      // Create and search in sorted Set (most recent first)
      TreeSet<CategoryRight> rightSet = new TreeSet<CategoryRight>(new ReverseComparator(Data.getCdateComparator()));
      rightSet.addAll(getDataSet(CategoryRight.class));
      for (CategoryRight right : rightSet) {
        if (    right.canPublish(null) 
         && right.getRoots().contains(getRootCategory())) {
          rootCategoryRight = right;
          break;
        }
      }
    }
    
    return rootCategoryRight;
  }
  
  public CategoryRight getCategoryRight(final HashSet<Category> roots, final int mode, final boolean create) {
    for (CategoryRight right : getDataSet(CategoryRight.class)) {
      // Roots are compared as sets, by equal size plus containment, and the mode must match
      // exactly. Unlike the other lookups, this one does not prefer the newest right. roots must
      // not be null.
      if (right.getRoots() != null && roots.size() == right.getRoots().size() && roots.containsAll(right.getRoots()) && right.getMode() == mode) {
        return right;
      }
    }
    if(create) {
      CategoryRight right = new CategoryRight(roots, mode, true, true, true, getDefaultAdmin(), null);
      right.performCreate(null);
      return right;
    }
    return null;
  }

  /**
   * Get the {@link Data} stored in the Channel matching the given class
   *
   * @param clazz    the class of the object requested
   * @return         the corresponding Set of {@link Data}, null if none found for a non DB class
   */
  public <T> TreeSet<T> getDataSet(Class<T> clazz) {
    // DBData classes are loaded and copied into a new TreeSet using the elements' natural
    // ordering. Other classes return the shared set from class2dataSet, which may be null and must
    // not be modified by callers.
    if(DBData.class.isAssignableFrom(clazz)) {
      List<T> list = getDBDataList(clazz);
      if (list != null) {
        return new TreeSet<T>(list);
      } else {
        return Util.emptyTreeSet();
      }
    } else {
      return (TreeSet<T>) class2dataSet.get(clazz);
    }
  }
  
  /**
   * Get the number of objects from channel memory and from database (if present)
   *
   * @param clazz    the class of the object requested
   * @return         the number of objects of the given class
   */
  public long getDataCount(Class<? extends Data> clazz) {
    if(clazz == null) {
      throw new IllegalArgumentException("clazz argument must not be null.");
    }
    long resultDB = 0;
    // Core types are counted in the database and in the store and the two counts are added; other
    // DBData classes are counted in the database only; any other class is counted in the store
    // only. If the database count fails, 0 is returned, even for core types.
    boolean isCoreType = clazz == Publication.class || clazz == Content.class || clazz == UserContent.class || clazz == Form.class || clazz == Data.class;
    if(isCoreType || DBData.class.isAssignableFrom(clazz)) {
      try {
        resultDB = HibernateUtil.queryCount(clazz);
      } catch (Exception e) {
        logger.warn("An exception occured while counting " + clazz);
        return 0;
      }
      // Hibernate Types may are not include in store
      if(!isCoreType) {
        return resultDB;
      }
    }
    // Util.getSize is used because getDataSet can return null for a class with no data in the
    // store.
    long resultStore = Util.getSize(channel.getDataSet(clazz));
    return isCoreType ? resultDB + resultStore : resultStore;
  }

  /**
   * @param clazz   The class of the object requested
   * @return        The list of objects requested
   *
   * @see HibernateUtil#getDBDataList(Class)
   *
   */
  public <T> List<T> getDBDataList(Class<T> clazz) {
    return HibernateUtil.getDBDataList(clazz);
  }

  /**
   * Get DB Objects query between first and first + count.
   * @param clazz   The class of the object requested
   * @param first   first param in the query
   * @param count   count param in the query
   * @return        The list of objects requested
   *
   * @see HibernateUtil#getDBDataList(Class, int, int)
   *
   */
  public <T> List<T> getDBDataList(Class<T> clazz, int first, int count) {
    return HibernateUtil.getDBDataList(clazz, first, count);
  }

  /**
   * Get one DB Object by id.
   * @param clazz   the class of the object requested
   * @param id      id of the data to retrieve
   * @return        the DBData
   *
   * @see HibernateUtil#getObject(Class, Long)
   *
   */
  public DBData getDBData(Class<?> clazz, Long id) {
    return (DBData) HibernateUtil.getObject(clazz, id);
  }

  /**
   * @param clazz   The class of the object requested
   * @return        An iterator of the objects requested, null if none found
   *
   * @see HibernateUtil#getDBDataIterator(Class)
   *
   */
  public <T> Iterator<T> getDBDataIterator(Class<T> clazz) {
    return HibernateUtil.getDBDataIterator(clazz);
  }

  /**
   * @param clazz   The class of the object requested
   * @return        An iterator over the objects requested from memory and database
   *
   * @see HibernateUtil#getDBDataIterator(Class)
   * @see #getDataSet(Class)
   *
   */
  public <T> Iterator<T> getDataAndDBDataIterator(Class<T> clazz) {
    // Data from memory are returned before data from the database. Either source may be missing;
    // null is returned only when both are.
    Iterator<T> dbDataIterator = getDBDataIterator(clazz);
    Set<T> dataSet = getDataSet(clazz);
    if(dataSet == null) {
      return dbDataIterator;
    }
    Iterator<T> dataIterator = dataSet.iterator();
    if(dbDataIterator == null) {
      return dataIterator;
    }
    return new IteratorChain(dataIterator, dbDataIterator);
  }

  /**
   * @param criteria   A criteria on publications filtering
   * @return        A PageResult containing results
   *
   * @see HibernateUtil#queryPublication(PublicationCriteria)
   * @see PublicationCriteria
   */
  public PageResult<Publication> getDBPublicationList(PublicationCriteria criteria) {
    return HibernateUtil.queryPublication(criteria);
  }

  /**
   * @param criteria   A criteria on publications filtering
   * @return        A PageResult containing results
   *
   * @see HibernateUtil#queryPublication(PublicationCriteria)
   * @see PublicationCriteria
   */
  public PageResult<Publication> getVisibleDBPublicationList(PublicationCriteria criteria) {
    // The caller's criteria object is changed: its status array is replaced by the visible
    // statuses.
    criteria.setPstatusArray(getVisiblePstatus());
    criteria.setIncludePstatus(true);
    return HibernateUtil.queryPublication(criteria);
  }

  /**
   * @param criteria   A criteria on publications filtering
   * @return        A PageResult containing results
   *
   * @see HibernateUtil#queryPublication(PublicationCriteria)
   * @see PublicationCriteria
   */
  public PageResult<Publication> getNotVisibleDBPublicationList(PublicationCriteria criteria) {
    // Same status array as the visible query, but excluded instead of included.
    criteria.setPstatusArray(getVisiblePstatus());
    criteria.setIncludePstatus(false);
    return HibernateUtil.queryPublication(criteria);
  }

  public List<Class<? extends Publication>> getDBPublicationClassList() {
    return hibernateMgr == null ? new ArrayList<Class<? extends Publication>>() : hibernateMgr.getDBPublicationClassList();
  }

  //------------------------------------------------------------
  //              Publication Management
  //------------------------------------------------------------

  protected synchronized void updateClass2DataSet(Data data, boolean add) {
    // Walks from the concrete class up through every superclass until Data's own superclass, so
    // one Data is filed in the set of its class, of each ancestor and of Data itself. A lookup by
    // a parent class therefore already includes subclass instances.
    Class<?> uclass = Data.class.getSuperclass(); // Object Class
    Class clazz = data.getClass(); // Class through the different object

    while (true) {
      if (clazz == uclass) {
        break;
      }

      Set<Data> dataSet = (Set<Data>) class2dataSet.get(clazz);

      if (dataSet == null) {
        dataSet = new TreeSet<Data>(Data.getCdateComparator());
      }
      else if(channel.isAvailable()) {
        dataSet = new TreeSet<Data>((SortedSet<Data>) dataSet);
      }

      if (add) {
        dataSet.add(data);
      } else {
        dataSet.remove(data);
      }
      class2dataSet.put(clazz, dataSet);

      clazz = clazz.getSuperclass();
    }
  }

  public <T> TreeSet<T> getAllDataSet(Class<T> clazz) {
    List<T> data = new ArrayList<T>();
    TreeSet<T> dataSet = getDataSet( clazz);
    if (dataSet != null) {
      data.addAll(dataSet);
    }

    // The set for clazz already holds subclass instances; adding each subtype's set again only
    // adds duplicates, which the TreeSet absorbs.
    for (Class<? extends T> curClass : getSubTypeList(clazz)) {
      TreeSet<? extends T> subDataSet = getDataSet( curClass);
      if (subDataSet != null) {
        data.addAll(subDataSet);
      }
    }

    TreeSet<T> result = new TreeSet(new BasicStorable.CdateComparator());
    result.addAll(data);

    return result;
  }
  /**
   * Return a TreeSet that contains only the Data available in the jcms internal store.
   *
   * @return   a TreeSet of Data
   */
  public TreeSet<Data> getAllDataSet() {
    // Each Data sits in several class sets, once per class level; the TreeSet keeps one copy.
    TreeSet<Data> dataSet = new TreeSet<Data>();
    for (Collection<?> t : class2dataSet.values()) {
      dataSet.addAll((TreeSet<Data>) t);
    }
    return dataSet;
  }

  /**
   * Get a TreeSet of {@link Data} from an array of their JcmsIds.
   * Restrict to Data of the given class if clazz is specified.
   * If isElementRequired is false, return null if not any Data match,
   * otherwise return a non null TreeSet
   * @param jcmsIdArray  an array of JcmsId
   * @param clazz        the class of the data which should be returned
   * @param isElementRequired if true a non null TreeSet is always returned
   * @return             the TreeSet of Data
   */
  public <T> TreeSet<T> getDataSet(String[] jcmsIdArray, Class<? extends T> clazz, boolean isElementRequired) {
    // A null array gives an empty set when isElementRequired is true, otherwise null. Without
    // isElementRequired, an empty result is also returned as null.
    TreeSet<T> dataSet = new TreeSet<T>();
    if (jcmsIdArray == null) {
      return isElementRequired ? dataSet : null;
    }
    for (int i = 0; i < jcmsIdArray.length; i++) {
      Data data = getData(jcmsIdArray[i]);
      if (data != null && (clazz == null || clazz.isInstance(data))) {
        dataSet.add((T)data);
      }
    }
    if (isElementRequired) {
      return dataSet;
    }
    if (dataSet.isEmpty()) {
      return null;
    }

    return dataSet;
  }

  /**
   * equivalent to getDataSet(jcmsIdArray, null, true)<br>
   *
   * @return   a TreeSet of Data or an empty TreeSet
   */
  public TreeSet<?> getDataSet(String[] jcmsIdArray) {
    return getDataSet(jcmsIdArray, null, true);
  }

  /**
   * equivalent to getDataList(jcmsIdArray, true, null). <br/>
   *
   * @return   an ArrayList of Data or an empty ArrayList
   * @see      #getDataList(String[], boolean, Class)
   */
  public ArrayList<Data> getDataList(String[] jcmsIdArray) {
    return getDataList(jcmsIdArray, true, null);
  }

  /**
   * Get an ArrayList of Data from an array of their JcmsId. <br/>
   * If specified, only data that can be assigned to target class will be present in output
   * If isDataRequired is <code>false</code> then missing data (<code>null</code> elements) will also be in output,
   * except at the end of the list.
   *
   * @param jcmsIdArray       an array of JcmsId
   * @param isDataRequired    if false put null if there is no data
   * @param clazz             limit to the corresponding class, null is authorized
   * @return                  the ArrayList of Data
   */
  public <T extends Data> ArrayList<T> getDataList(String[] jcmsIdArray, boolean isDataRequired, Class<T> clazz) {
    ArrayList<T> arrayList = new ArrayList<T>();
    if (Util.isEmpty(jcmsIdArray)) {
      return arrayList;
    }

    // Walks from the end so that ids with no data at the tail are dropped until a first data is
    // found; after that a missing id becomes a null entry when isDataRequired is false. For
    // example ids a, missing, b, missing give a, null, b. The list is reversed back to input order
    // at the end.
    for (int i = jcmsIdArray.length - 1; i >= 0; i--) {
      Data data = getData(jcmsIdArray[i]);
      boolean isProcessingListTail = data != null || !arrayList.isEmpty(); // we add data at first after retrieving at least one data different from null
      if (isProcessingListTail) {
        boolean addElement = false;
        if (data == null) {
          addElement = !isDataRequired;
        } else if (clazz == null || clazz.isInstance(data)) {
          addElement = true;
        }
        if (addElement) {
          arrayList.add((T) data);
        }
      }
    }
    Collections.reverse(arrayList);
    return arrayList;
  }

  /**
   * @see #getAllPublicationSet(Class, Member, boolean)
   */
  public <T extends Publication> TreeSet<T> getAllPublicationSet(Class<T> clazz, Member currentMember) {
    return getAllPublicationSet(clazz, currentMember, true);
  }

  /**
   * Get the Set of all {@link Publication} matching the given clazz and member
   * @param clazz              the class of the {@link Publication} object requested
   * @param currentMember      the {@link Member}
   * @param isExceptionRequired if true publications which are not in a visible state are removed
   * @return           the corresponding Set of {@link Publication}
   *
   * @see Publication
   */
  public <T extends Publication> TreeSet<T> getAllPublicationSet(Class<T> clazz, Member currentMember, boolean isExceptionRequired) {
    TreeSet<T> copy = new TreeSet<T>();
    List<Class<? extends T>> list = channel.getSubTypeList(clazz);
    for (int i = 0; i < list.size(); i++) {
      copy.addAll(getPublicationSet((Class<T>) list.get(i), currentMember, isExceptionRequired));
    }
    return copy;
  }

  /**
   * @see #getPublicationSet(Class, Member, boolean)
   */
  public <T extends Publication> TreeSet<T> getPublicationSet(Class<T> clazz, Member currentMember) {
    return getPublicationSet(clazz, currentMember, true);
  }

  /**
   * Get the Set of all {@link Publication} matching the given clazz and member
   * @param clazz              the class of the {@link Publication} object requested
   * @param currentMember      the {@link Member}
   * @param isExceptionRequired if true publications which are not in a visible state are removed
   * @return           the corresponding Set of {@link Publication}
   *
   * @see Publication
   */
  public <T extends Publication> TreeSet<T> getPublicationSet(Class<T> clazz, 
                                                                     Member currentMember, 
                                                                     boolean isExceptionRequired) {
    return getPublicationSet(clazz, currentMember, isExceptionRequired, null);
  }

  /**
   * Get the Set of all {@link Publication} matching the given clazz and member
   * @param clazz              the class of the {@link Publication} object requested
   * @param currentMember      the {@link Member}
   * @param isExceptionRequired if true publications which are not in a visible state are removed
   * @param workspace          the wks in which searching or null if not special wks search has to be done
   * @return           the corresponding Set of {@link Publication}
   *
   * @see Publication
   */
  public <T extends Publication> TreeSet<T> getPublicationSet(final Class<T> clazz, 
                                                                     final Member currentMember, 
                                                                     final boolean isExceptionRequired, 
                                                                     final Workspace workspace) {
    return getPublicationSet(clazz, currentMember, isExceptionRequired, workspace, false);
  }

  /**
   * Get the Set of all {@link Publication} matching the given clazz and Member.
   * @param clazz              the class of the {@link Publication} object requested
   * @param currentMember      the {@link Member}
   * @param isExceptionRequired if true publications which are not in a visible state are removed
   * @param workspace          the wks in which searching or null if not special wks search has to be done
   * @param fromDB             fetch also Publication from database
   * @return           the corresponding Set of {@link Publication}
   *
   * @see Publication
   */
  public <T extends Publication> TreeSet<T> getPublicationSet(final Class<T> clazz,
                                                                     final Member currentMember, 
                                                                     final boolean isExceptionRequired, 
                                                                     final Workspace workspace,
                                                                     final boolean fromDB) {
    if (clazz == null || !Publication.class.isAssignableFrom(clazz)) {
      return Util.emptyTreeSet();
    }

    Set<T> list = Util.emptyTreeSet();
    if (workspace == null) {
      list = (TreeSet<T>) getDataSet(clazz);
    } else {
      list = (TreeSet<T>) workspace.getPublicationSet(clazz);
    }
    if (list == null) {
      return Util.emptyTreeSet();
    }
    
    int[] pstatus = getVisiblePstatus();
    
    // Filtering works on a copy so that the shared set returned by getDataSet or by the workspace
    // is never changed.
    TreeSet<T> copy = new TreeSet<T>(list); // Create a defensive copy of the list
    Iterator<T> iter = copy.iterator();
    while (iter.hasNext()) {
      T pub = iter.next();

      // Remove all data that are not readable by currentMember
      if (!pub.canBeReadBy(currentMember)) {
        iter.remove();
        continue;
      }

      // If the publication is visible, do not need to check its status
      if (pub.isInVisibleState()) {
        continue;
      }

      // If isExceptionRequired = true, then we simply remove non visible publication from the list
      // Otherwise, we need to check if the data should be displayed given
      // member rights, status, etc
      if (isExceptionRequired) {
        // Without isExceptionRequired, a publication that is not visible is kept only if its
        // workspace is one the member can read.
        iter.remove();
      } else {
        // Retrieve all readable wks by the member
        Set<Workspace> wksSet = Workspace.getAllWorkspaceSet(currentMember);
        // Verify if the publication wks is readable by the member
        if (!wksSet.contains(pub.getWorkspace())) {
          iter.remove();
        }
      }
    }
    // Database results are added after the read-rights filtering above and are not passed through
    // canBeReadBy. When isExceptionRequired is false, no status array is given to the criteria.
    if(fromDB) {
      Class<? extends T> dbClass = clazz;      
      PublicationCriteria criteria = new PublicationCriteria(dbClass).setWorkspace(workspace).setPstatusArray(isExceptionRequired ? pstatus : null).setIncludePstatus(true);
      //noinspection unchecked
      PageResult<T> results = (PageResult<T>) HibernateUtil.queryPublication(criteria);
      if(results.getResultList() != null) {
        copy.addAll(results.getResultList());
      }
    }
    return copy;
  }

  /**
   *
   * @param list        the list to filter
   * @param wantSpecial if true only special publication will be retrieved
   * @return a new list filtered by state
   */
  public <T extends Publication> Set<T> getPublicationSet(Set<T> list, boolean wantSpecial) {
    Set<T> filteredSet = new TreeSet<T>();
    for (T publication : list) {
      // Keeps publications whose workflow state is special when wantSpecial is true, and the
      // others when it is false.
      if (wantSpecial == publication.getWFState().isSpecialState()) {
        filteredSet.add(publication);
      }
    }
    return filteredSet;
  }

  /**
   * Filter list according to the given workflow
   * @param list  the {@link Collection} of {@link Publication} to filter
   * @param wf    the {@link Workflow} to use
   * @return the fiiltered list
   */
  public Set<Publication> getPublicationSet(Set<Publication> list, Workflow wf) {
    Set<Publication> filteredSet = new TreeSet<Publication>();
    // A null workflow matches nothing. Otherwise a publication is kept when its workflow is the
    // same object or equal to it.
    if (wf == null) {
      return filteredSet;
    }
    for (Publication publication : list) {
      Workflow publicationWorkflow = publication.getWorkflow();
      if (wf == publicationWorkflow || wf.equals(publicationWorkflow)) {
        filteredSet.add(publication);
      }
    }
    return filteredSet;
  }

  /**
   * Return all pubs matching the given title in it + DB
   * <p><b>Comparison is case insensitive.</b></p>
   * <p><b>Check both in channel memory & DB with {@link QueryHandler#setTextSearch(boolean)}}</b></p>
   * @param title
   * @return a (non null) Set of {@link Publication} matching the given title
   * @see #getPublicationSetFromTitle(Class, String)
   */
  public Set<Publication> getPublicationSetFromTitle(String title) {
    return getPublicationSetFromTitle(title, true);
  }
  
  /**
   * Return all pubs matching the given title in both memory and DB.
   * <p><b>Comparison is case insensitive.</b></p>
   * @param title the title to search, an empty Set is returned if it is null or <code>""</code>
   * @param searchInDb search in DB
   * @return a (non null) Set of {@link Publication} matching the given title
   * @see #getPublicationSetFromTitle(Class, String)
   */
  public Set<Publication> getPublicationSetFromTitle(String title, boolean searchInDb) {
    if (Util.isEmpty(title)) {
      return Collections.emptySet();
    }
    
    // A non-empty result from the publication listener is returned as is, without the search
    // below. The listener receives the title before lowercasing.
    HashSet<Publication> pubSet = pubListener.getPublicationSetFromTitle(title);
    if (Util.notEmpty(pubSet)) {
      return pubSet;
    }

    title = title.toLowerCase();

    JcmsContext jcmsContext = channel.getCurrentJcmsContext();
    Member member = jcmsContext == null ? null : jcmsContext.getLoggedMember();
    
    // Query
    QueryHandler qh = new QueryHandler();
    qh.setLoggedMember(member);
    // The title is escaped and quoted as a phrase on the title field. Phrase matching can return
    // near matches, hence the exact comparison below.
    qh.setText("title:\"" + Util.escapeLuceneQuery(title) + "\"");
    qh.setTextSearch(true);
    qh.setMode("advanced");
    qh.setTypes(Publication.class.getCanonicalName());
    qh.setSearchInDB(searchInDb);
    
    // Post filtering to rule out non-exact matches
    QueryResultSet result = qh.getResultSet();
    if (result == null) {
      return Collections.emptySet();
    }
    
    Iterator<Publication> it = result.iterator();
    while (it.hasNext()) {
      Publication jcmsData = it.next();
      if (jcmsData == null) {
        it.remove();
        continue;
      }
      // Keeps only publications whose whole title equals the searched title, ignoring case.
      if (!title.equals(jcmsData.getTitle().toLowerCase())) {
        it.remove();
      }
    }

    return result;
  }
  
  /**
   * Return the first publication from the ones founded by getPublicationSetFromTitle
   * @see #getPublicationSetFromTitle(String)
   * @param title
   */
  public Publication getFirstPublicationFromTitle(String title){
    Set<Publication> set = getPublicationSetFromTitle(title);
    if(Util.isEmpty(set)) return null;
    Iterator<Publication> it = set.iterator();
    if (it.hasNext()) {
      return it.next();
    }
    return null;
  }

  
  /**
   * Return all publication matching the given title, class (or its subclass) in it + DB
   * <p><b>Comparison is case insensitive.</b></p>
   * @param clazz
   * @param title
   */
  public <T> Set<T> getPublicationSetFromTitle(Class<T> clazz, String title) {
    if (clazz == null || title == null) {
      return Collections.emptySet();
    } 
    
    Set<Publication> set = getPublicationSetFromTitle(title);
    if (Util.isEmpty(set)) {
      return Collections.emptySet();
    }
    
    // Returned as a HashSet, so the iteration order is not defined.
    Set<T> filteredSet = new HashSet<T>();
    for (Publication publication : set) {
      if (publication == null || !clazz.isInstance(publication)) {
        continue;
      }
      //noinspection unchecked
      filteredSet.add((T)publication);
    }
    
    return filteredSet;
  }
  
  /**
   * Return the first publication from the ones matching from getPublicationSetFromTitle
   * @see #getPublicationSetFromTitle(Class, String)
   * @param clazz
   * @param title
   * @return the first one
   */
  public <T> T getFirstPublicationSetFromTitle(Class<T> clazz, String title){
    Set<T> set = getPublicationSetFromTitle(clazz, title);
    if(Util.isEmpty(set)) return null;
    // The set is a HashSet, so which matching publication comes first is not defined.
    return set.iterator().next();
  }

  /**
   * Return a set of all pubs without categories
   * @return a set of pubs without categories
   */
  public HashSet<Publication> getPublicationWithoutCategories() {
    // Iterating a synchronized set needs the set's own lock; the copy is taken under it so callers
    // can iterate without locking.
    synchronized (pubWithoutCategories) {
      return new HashSet<Publication>(pubWithoutCategories);
    }
  }

  public boolean isWebdavEnabled() {
    // Read once from the properties and then cached; later property changes are not seen.
    if (!isWebdavEnableComputed) {
      isWebdavEnable = getBooleanProperty("channel.webdav.enabled", false);
      isWebdavEnableComputed = true;
    }
    return isWebdavEnable;
  }
  
  /**
   * Sets datawrite state to false and logs a security issue.
   * Switch to true with {@link Channel#enableDataWrite()}.
   * @see #enableDataWrite()
   * @see #handleDataWriteState(boolean, String, boolean) 
   * @param reason reason of disabling datawrite, empty string if not set.
   */
  public void disableDataWrite(String reason) {
    isDataWriteEnabled = false;
    
    String msg = "Disable data write";
    if (Util.notEmpty(reason)) {
      msg += ": " + reason;
    }
    // The reason is stored HTML-encoded in the status property. Only the in-memory flag changes
    // here; the enabled property is written by handleDataWriteState.
    setProperty("channel.data-write.status", HttpUtil.encodeForHTML(reason));
    JcmsUtil.logSecurityIssue(logger, Level.INFO, msg);
  }

  /**
   * Sets datawrite state to true and logs a security issue.
   * You must use this method after having disabled datawrite with {@link Channel#disableDataWrite(String)}
   * @see #disableDataWrite(String)
   * @see #handleDataWriteState(boolean, String, boolean) 
   */
  public void enableDataWrite() {
    // The status property set by disableDataWrite is left unchanged.
    isDataWriteEnabled = true;
    
    JcmsUtil.logSecurityIssue(logger, Level.INFO, "Enable data write");
  }

  /**
   * Handles datawrite switch state.
   * Always use this method instead of {@link Channel#enableDataWrite()} and 
   * {@link Channel#disableDataWrite(String)}.
   * Logs a sucurity issue.
   * @param disable true to disable data write, false to enable it
   * @param status string status when state is true, null or empty string for undefined reason
   * @param updateChannelProperties if true the new state is saved in the channel properties
   */
  public void handleDataWriteState(boolean disable, String status, boolean updateChannelProperties) {
    
    if (disable) {
      channel.disableDataWrite(status);
    } else {
      channel.enableDataWrite();
    }

    // The enabled state is read from this property the first time isDataWriteEnabled runs, so
    // saving keeps the stored state in line with the flag.
    if (updateChannelProperties) {
      JProperties props = new JProperties();
      props.setProperty("channel.data-write.status", HttpUtil.encodeForHTML(status));
      props.setProperty("channel.data-write.enabled", ""+(!disable));
      
      channel.updateAndSaveProperties(props);;
    }
  }
  
  public boolean isDataWriteEnabled() {
    if (!isDataWriteEnabledComputed) {
      // Defaults to enabled when the property is absent.
      isDataWriteEnabled = getBooleanProperty("channel.data-write.enabled", true);
      
      isDataWriteEnabledComputed = true;
    }
    
    return isDataWriteEnabled;
  }

  /**
   * Instance methods above call other channel methods through this static field.
   */
  protected static Channel channel = null;
}
