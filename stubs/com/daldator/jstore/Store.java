/*
 * Replacement, written for this project, for the maker's object store library: the object store.
 *
 * The store keeps its objects in memory and writes every create, update and delete to its log
 * file (WEB-INF/data/store.xml for the channel), one XML element per line, that it replays in
 * order when it loads:
 *
 *   <member stamp="j_12" op="create" id="j_12" cdate="1700000000000" login="admin" .../>
 *   <member stamp="j_13" op="update" id="j_12" mdate="1700000005000" email="a@b.c" JSTORE:null="info"/>
 *   <member stamp="j_14" op="delete" id="j_12" opAuthor="j_3"/>
 *   <JSTORE:MILESTONE stamp="j_15" date="2024/01/02 10:00" text="before upgrade"/>
 *   <JSTORE:SYNC stamp="j_15" urid="j" date="1700000009000"/>
 *
 * The element is the class tag (addClassTag) or the class name of the object; the attributes are
 * those of the handler of its class (see StorableHandler, StoreUtil). An update carries only the
 * attributes that changed. The stamp "urid_time" orders the operations: the time is one more than
 * the greatest time in the log, and a created object takes the stamp of its creation as id.
 */
package com.daldator.jstore;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Store implements StoreConstants {

  private static final Logger logger = Logger.getLogger(Store.class);

  private static final Map<Class<?>, StorableHandler> handlerMap = new ConcurrentHashMap<Class<?>, StorableHandler>();

  private final File file;
  private final boolean createFile;
  private final boolean useNIO;
  private String urid;
  private ClassLoader classLoader;

  private final Map<String, Class<?>> tagToClass = new HashMap<String, Class<?>>();
  private final Map<Class<?>, String> classToTag = new HashMap<Class<?>, String>();
  private final Map<String, Class<?>> classCache = new ConcurrentHashMap<String, Class<?>>();
  private final Set<String> missingClassSet = Collections.synchronizedSet(new HashSet<String>());
  private final Set<String> extraDeleteAttributeSet = new LinkedHashSet<String>();

  private final Map<String, Storable> index = new ConcurrentHashMap<String, Storable>();
  /** The stamp of the last operation of each stored object. */
  private final Map<String, Stamp> stampMap = new ConcurrentHashMap<String, Stamp>();
  private final List<Registration> registrationList = new CopyOnWriteArrayList<Registration>();
  private final List<InnerLogEntry> milestoneList = new CopyOnWriteArrayList<InnerLogEntry>();
  private final StampTable progressTable = new StampTable();
  private final SyncManager syncManager = new SyncManager(this);
  private LoadReport loadReport = new LoadReport();

  private long lastTime;
  private Stamp maxStamp;
  private int outOfOrderCount;
  private int replaceSuffixLimit;

  /** While loading: id, then attribute name, then text of the references not resolved yet. */
  private Map<String, Map<String, String>> unresolvedMap;

  private OutputStream out;
  private FileChannel fileChannel;

  /**
   * @param path the log file
   * @param createFile true to create the log file when it does not exist; otherwise loading a
   *          missing file fails
   * @param urid the urid of this replica, written in the stamps
   * @param useNIO true to append with a file channel, false with a stream
   */
  public Store(String path, boolean createFile, String urid, boolean useNIO) {
    this.file = new File(path);
    this.createFile = createFile;
    this.urid = urid;
    this.useNIO = useNIO;
  }

  // ------------------------------------------------------------------
  // Settings
  // ------------------------------------------------------------------

  public String getLogFilename() {
    return file.getAbsolutePath();
  }

  public String getUrid() {
    return urid;
  }

  public void setUrid(String urid) {
    this.urid = urid;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
    classCache.clear();
    missingClassSet.clear();
  }

  /** Objects of the class are written under this element name instead of the class name. */
  public synchronized void addClassTag(String tag, Class<?> clazz) {
    tagToClass.put(tag, clazz);
    classToTag.put(clazz, tag);
  }

  /** The attribute is also written in the delete entries, with the value of the deleted object. */
  public synchronized void addExtraDeleteAttribute(String attribute) {
    extraDeleteAttributeSet.add(attribute);
  }

  /** The greatest number of entries that SyncManager.replaceDivergentSuffix may replace, 0 for no limit. */
  public void setReplaceSuffixLimit(int limit) {
    this.replaceSuffixLimit = limit;
  }

  int getReplaceSuffixLimit() {
    return replaceSuffixLimit;
  }

  public SyncManager getSyncManager() {
    return syncManager;
  }

  public LoadReport getLoadReport() {
    return loadReport;
  }

  public StampTable getProgressTable() {
    return progressTable;
  }

  /** The greatest stamp of the log (the stamp of this urid with time 0 for an empty log). */
  public synchronized Stamp getStamp() {
    return maxStamp != null ? maxStamp : new Stamp(urid, 0L);
  }

  /** True if every stamp of the log is below the time of the next stamp. */
  public synchronized boolean verifyLastStampIndex() {
    return maxStamp == null || maxStamp.getTime() <= lastTime;
  }

  /** True if the stamps of each urid grow along the log. */
  public synchronized boolean verifyStampLineMap() {
    return outOfOrderCount == 0;
  }

  // ------------------------------------------------------------------
  // Lookup
  // ------------------------------------------------------------------

  public Storable getStorable(String id) {
    return id == null ? null : index.get(id);
  }

  public boolean isRegistered(String id) {
    return id != null && index.containsKey(id);
  }

  public boolean isRegistered(Storable obj) {
    return obj != null && isRegistered(obj.getId());
  }

  public int getSize() {
    return index.size();
  }

  public List<InnerLogEntry> getMilestoneList() {
    return new ArrayList<InnerLogEntry>(milestoneList);
  }

  /** Keeps the milestones among the entries of a rewritten log. */
  void setMilestones(List<? extends LogEntry> entries) {
    milestoneList.clear();
    for (LogEntry entry : entries) {
      if (TAG_MILESTONE.equals(entry.getName()) && entry instanceof InnerLogEntry) {
        milestoneList.add((InnerLogEntry) entry);
      }
    }
  }

  /** The handler of a class: the class named X_HANDLER, or a handler reading the fields. */
  public static StorableHandler getHandler(Class<?> clazz, Store store) {
    StorableHandler handler = handlerMap.get(clazz);
    if (handler != null) {
      return handler;
    }
    String name = clazz.getName() + "_HANDLER";
    Class<?> hc = null;
    for (ClassLoader loader : new ClassLoader[] { clazz.getClassLoader(), store == null ? null : store.classLoader }) {
      if (hc == null && loader != null) {
        try {
          hc = Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
          // try the next loader
        }
      }
    }
    if (hc != null) {
      try {
        handler = (StorableHandler) hc.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        throw new IllegalStateException("Cannot create " + name, e);
      }
    } else {
      handler = new FieldHandler(clazz);
    }
    handlerMap.put(clazz, handler);
    return handler;
  }

  String getTag(Class<?> clazz) {
    String tag = classToTag.get(clazz);
    return tag != null ? tag : clazz.getName();
  }

  /** The class of an element name (a tag or a class name), null if it cannot be loaded. */
  Class<?> getEntryClass(String name) {
    Class<?> c = tagToClass.get(name);
    if (c == null) {
      c = classCache.get(name);
    }
    if (c == null && !missingClassSet.contains(name)) {
      c = StoreUtil.loadClass(name, this);
      if (c == null) {
        missingClassSet.add(name);
      } else {
        classCache.put(name, c);
      }
    }
    return c;
  }

  // ------------------------------------------------------------------
  // Listeners
  // ------------------------------------------------------------------

  private static class Registration {
    final StoreListener listener;
    final Class<?> clazz;
    final boolean flag;

    Registration(StoreListener listener, Class<?> clazz, boolean flag) {
      this.listener = listener;
      this.clazz = clazz;
      this.flag = flag;
    }

    /**
     * A class listener is told of the objects of its class, and of its subclasses if flag is set.
     * A listener of all objects is told of the operations replayed at load only if flag is set.
     */
    boolean accepts(Storable obj, boolean loading) {
      if (clazz == null) {
        return !loading || flag;
      }
      return obj.getClass() == clazz || flag && clazz.isInstance(obj);
    }
  }

  public void addStoreListener(StoreListener listener, Class<?> clazz, boolean includeSubclasses) {
    if (listener != null && clazz != null) {
      registrationList.add(new Registration(listener, clazz, includeSubclasses));
    }
  }

  public void addStoreListener(StoreListener listener, boolean toldAtLoad) {
    if (listener != null) {
      registrationList.add(new Registration(listener, null, toldAtLoad));
    }
  }

  public void removeStoreListener(StoreListener listener, Class<?> clazz) {
    for (Registration r : registrationList) {
      if (r.listener == listener && r.clazz == clazz) {
        registrationList.remove(r);
      }
    }
  }

  public void removeStoreListener(StoreListener listener) {
    removeStoreListener(listener, null);
  }

  /** The listeners of all objects (only those told at load if toldAtLoadOnly). */
  public Set<StoreListener> getStoreListeners(boolean toldAtLoadOnly) {
    Set<StoreListener> set = new LinkedHashSet<StoreListener>();
    for (Registration r : registrationList) {
      if (r.clazz == null && (r.flag || !toldAtLoadOnly)) {
        set.add(r.listener);
      }
    }
    return set;
  }

  /** The class listeners by class (only those told of subclasses if withSubclassesOnly). */
  public Map<Class<?>, Set<StoreListener>> getStoreClassListeners(boolean withSubclassesOnly) {
    Map<Class<?>, Set<StoreListener>> map = new LinkedHashMap<Class<?>, Set<StoreListener>>();
    for (Registration r : registrationList) {
      if (r.clazz != null && (r.flag || !withSubclassesOnly)) {
        Set<StoreListener> set = map.get(r.clazz);
        if (set == null) {
          set = new LinkedHashSet<StoreListener>();
          map.put(r.clazz, set);
        }
        set.add(r.listener);
      }
    }
    return map;
  }

  private static final int CREATE = 0, PREPARE = 1, COMMIT = 2, DELETE = 3;

  private void fire(int event, Storable obj, Storable old, Map<String, String> changes, boolean loading) {
    for (Registration r : registrationList) {
      if (!r.accepts(obj, loading)) {
        continue;
      }
      try {
        switch (event) {
          case CREATE: r.listener.handleCreate(obj, loading); break;
          case PREPARE: r.listener.handlePrepareUpdate(obj, changes, loading); break;
          case COMMIT: r.listener.handleCommitUpdate(obj, old, loading); break;
          default: r.listener.handleDelete(obj, loading); break;
        }
      } catch (RuntimeException e) {
        String msg = "Store listener " + r.listener.getClass().getName() + " failed on " + obj;
        logger.error(msg, e);
        if (loading) {
          loadReport.addError(msg + ": " + e);
        }
      }
    }
  }

  // ------------------------------------------------------------------
  // Operations
  // ------------------------------------------------------------------

  private synchronized Stamp nextStamp() {
    return new Stamp(urid, ++lastTime);
  }

  private void noteStamp(Stamp stamp) {
    if (stamp.getTime() > lastTime) {
      lastTime = stamp.getTime();
    }
    if (maxStamp == null || stamp.compareTo(maxStamp) > 0) {
      maxStamp = stamp;
    }
    if (!progressTable.put(stamp)) {
      outOfOrderCount++;
    }
  }

  /** An id given by the caller may look like a stamp: new stamps must not meet it. */
  private void noteId(String id) {
    long time = new Stamp(id).getTime();
    if (time > lastTime) {
      lastTime = time;
    }
  }

  /** A sync mark repeats a stamp of the log: it only moves the clock. */
  private void noteSyncStamp(Stamp stamp) {
    if (stamp.getTime() > lastTime) {
      lastTime = stamp.getTime();
    }
  }

  private StorableLogEntry newEntry(Class<?> clazz, String op, Stamp stamp, String id, Map<String, String> attributes) {
    Map<String, String> map = new HashMap<String, String>(attributes);
    map.put("id", id);
    StorableLogEntry entry = new StorableLogEntry(getTag(clazz), map);
    entry.setOperation(op);
    entry.setStamp(stamp);
    return entry;
  }

  private static Map<String, String> encode(Storable obj, Store store) {
    Map<String, String> map = new HashMap<String, String>();
    Map<String, String> attributes = getHandler(obj.getClass(), store).getAttributes(obj, store);
    if (attributes != null) {
      for (Map.Entry<String, String> me : attributes.entrySet()) {
        if (me.getValue() != null) {
          map.put(me.getKey(), me.getValue());
        }
      }
    }
    return map;
  }

  /**
   * Creates the object: it gets an id (the new stamp) unless it has one, its creation date unless
   * it has one, is written to the log, registered, and the listeners are told.
   */
  public synchronized void create(Storable obj) throws IOException {
    if (obj == null) {
      throw new IOException("Cannot create a null object");
    }
    String id = obj.getId();
    if (id != null && index.containsKey(id)) {
      throw new IOException("An object with id " + id + " is already stored");
    }
    if (id != null) {
      noteId(id);
    }
    Stamp stamp = nextStamp();
    if (id == null) {
      id = stamp.toString();
      obj.setId(id);
    }
    Date cdate = obj.getCdate() == null ? new Date() : new Date(obj.getCdate().getTime());
    obj.setCdate(cdate);
    obj.setMdate(obj.getMdate() == null ? cdate : new Date(obj.getMdate().getTime()));
    Map<String, String> attributes = encode(obj, this);
    StorableLogEntry entry = newEntry(obj.getClass(), OP_CREATE, stamp, id, attributes);
    try {
      write(entry);
    } catch (IOException e) {
      if (stamp.toString().equals(id)) {
        obj.setId(null);
      }
      throw e;
    }
    noteStamp(stamp);
    obj.setStore(this);
    obj.setAttributes(attributes);
    index.put(id, obj);
    stampMap.put(id, stamp);
    fire(CREATE, obj, null, null, false);
  }

  /**
   * Writes the changes of data (a copy of the stored object, or the object itself) compared with
   * what was last written for the stored object, then sets them on the stored object. The
   * modification date becomes the time of the update, or the one of data if it is a StorableDate.
   * Nothing is written when nothing changed.
   */
  public synchronized void update(Storable ancestor, Storable data) throws IOException, NoUpdateException {
    if (data == null) {
      throw new NoUpdateException("Cannot update with a null object");
    }
    String id = ancestor != null ? ancestor.getId() : data.getId();
    Storable stored = id == null ? null : index.get(id);
    if (stored == null) {
      throw new NoUpdateException("No stored object with id " + id);
    }
    Map<String, String> base = stored.getAttributes() != null ? stored.getAttributes() : encode(stored, this);
    Map<String, String> current = encode(data, this);
    Map<String, String> changes = new HashMap<String, String>();
    Set<String> names = new HashSet<String>(base.keySet());
    names.addAll(current.keySet());
    names.remove("mdate");
    for (String name : names) {
      String value = current.get(name);
      if (value == null ? base.get(name) != null : !value.equals(base.get(name))) {
        changes.put(name, value == null ? StoreUtil.NULL_VALUE : value);
      }
    }
    if (changes.isEmpty()) {
      return;
    }
    Date previous = stored.getMdate();
    Date mdate = data.getMdate() instanceof StorableDate ? new Date(data.getMdate().getTime())
        : new Date(Math.max(System.currentTimeMillis(), previous == null ? 0L : previous.getTime() + 1));
    changes.put("mdate", StoreUtil.encodeObject(mdate, this));
    Stamp stamp = nextStamp();
    fire(PREPARE, stored, null, changes, false);
    StorableLogEntry entry = newEntry(stored.getClass(), OP_UPDATE, stamp, id, changes);
    write(entry);
    noteStamp(stamp);
    if (data != stored) {
      data.setMdate(mdate);
    }
    applyUpdate(stored, entry, false);
    stored.setAttributes(encode(stored, this));
  }

  private void applyUpdate(Storable stored, StorableLogEntry entry, boolean loading) {
    Storable old = (Storable) stored.clone();
    getHandler(stored.getClass(), this).setAttributes(stored, entry, this);
    stampMap.put(stored.getId(), entry.getStamp());
    fire(COMMIT, stored, old, null, loading);
  }

  /**
   * Deletes the stored object that has the id of obj. The delete entry also carries the extra
   * delete attributes of obj. Deleting an object that is not stored does nothing.
   */
  public synchronized void delete(Storable obj) throws IOException {
    String id = obj == null ? null : obj.getId();
    Storable stored = id == null ? null : index.get(id);
    if (stored == null) {
      logger.warn("Cannot delete " + obj + ": it is not stored");
      return;
    }
    Map<String, String> extra = new HashMap<String, String>();
    if (!extraDeleteAttributeSet.isEmpty()) {
      Map<String, String> all = encode(obj, this);
      for (String name : extraDeleteAttributeSet) {
        if (all.get(name) != null) {
          extra.put(name, all.get(name));
        }
      }
    }
    Stamp stamp = nextStamp();
    StorableLogEntry entry = newEntry(stored.getClass(), OP_DELETE, stamp, id, extra);
    write(entry);
    noteStamp(stamp);
    index.remove(id);
    stampMap.remove(id);
    if (!extra.isEmpty() && obj != stored) {
      getHandler(stored.getClass(), this).setAttributes(stored, entry, this);
    }
    fire(DELETE, stored, null, null, false);
  }

  /** Writes a milestone, with the current date and the given text. */
  public synchronized void appendMilestone(String text) throws IOException {
    Map<String, String> map = new HashMap<String, String>();
    map.put("date", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
    map.put("text", text == null ? "" : text);
    InnerLogEntry entry = new InnerLogEntry(TAG_MILESTONE, map);
    entry.setStamp(nextStamp());
    write(entry);
    noteStamp(entry.getStamp());
    milestoneList.add(entry);
  }

  // ------------------------------------------------------------------
  // Loading
  // ------------------------------------------------------------------

  /** Loads the objects of the log, telling the listeners of each replayed operation. */
  public void load() throws LogException {
    load(true, true);
  }

  /**
   * Reads the log.
   *
   * @param buildObjects true to create the objects and tell the listeners, false to read only the
   *          stamps, milestones and sync marks
   * @param readSyncMarks true to keep the last sync mark for the sync manager
   */
  public synchronized void load(final boolean buildObjects, final boolean readSyncMarks) throws LogException {
    loadReport = new LoadReport();
    index.clear();
    stampMap.clear();
    milestoneList.clear();
    if (!file.exists()) {
      if (!createFile) {
        throw new LogException("The store file " + file + " does not exist");
      }
      try {
        createEmptyFile();
      } catch (IOException e) {
        throw new LogException("Cannot create the store file " + file, e);
      }
    }
    long start = System.currentTimeMillis();
    unresolvedMap = buildObjects ? new HashMap<String, Map<String, String>>() : null;
    try {
      readLog(new EntryReader() {
        public void read(LogEntry entry) {
          replay(entry, buildObjects, readSyncMarks);
        }
      });
    } finally {
      Map<String, Map<String, String>> unresolved = unresolvedMap;
      unresolvedMap = null;
      if (buildObjects) {
        resolve(unresolved);
        for (Storable obj : index.values()) {
          try {
            obj.setAttributes(encode(obj, this));
          } catch (RuntimeException e) {
            loadReport.addError("Cannot encode " + obj + ": " + e);
          }
        }
      }
    }
    logger.info("Store " + file + " loaded: " + index.size() + " objects, " + loadReport.getErrorCount() + " errors, in "
        + (System.currentTimeMillis() - start) + " ms");
  }

  private void replay(LogEntry entry, boolean buildObjects, boolean readSyncMarks) {
    if (entry.getStamp() != null && TAG_SYNC.equals(entry.getName())) {
      noteSyncStamp(entry.getStamp());
    } else if (entry.getStamp() != null) {
      noteStamp(entry.getStamp());
    }
    if (!(entry instanceof StorableLogEntry)) {
      if (TAG_MILESTONE.equals(entry.getName())) {
        milestoneList.add((InnerLogEntry) entry);
      } else if (TAG_SYNC.equals(entry.getName()) && readSyncMarks) {
        syncManager.setLastSync((InnerLogEntry) entry);
      }
      return;
    }
    if (!buildObjects) {
      return;
    }
    StorableLogEntry e = (StorableLogEntry) entry;
    String id = e.getID();
    try {
      Class<?> clazz = getEntryClass(e.getName());
      if (id == null || clazz == null) {
        loadReport.addError("Entry " + e.getStamp() + ": " + (id == null ? "no id" : "unknown class " + e.getName()));
        return;
      }
      Map<String, String> unresolved = unresolvedMap.get(id);
      if (unresolved != null) {
        unresolved.keySet().removeAll(e.getAttributes().keySet());
      }
      if (e.isCreate()) {
        if (index.containsKey(id)) {
          loadReport.addError("Entry " + e.getStamp() + ": " + id + " is created twice");
          return;
        }
        noteId(id);
        Storable obj = newInstance(clazz);
        obj.setId(id);
        obj.setStore(this);
        getHandler(clazz, this).setAttributes(obj, e, this);
        index.put(id, obj);
        stampMap.put(id, e.getStamp());
        fire(CREATE, obj, null, null, true);
      } else if (e.isUpdate()) {
        Storable obj = index.get(id);
        if (obj == null) {
          loadReport.addError("Entry " + e.getStamp() + ": update of " + id + " that is not stored");
          return;
        }
        Map<String, String> changes = new HashMap<String, String>(e.getAttributes());
        changes.remove("id");
        fire(PREPARE, obj, null, changes, true);
        applyUpdate(obj, e, true);
      } else if (e.isDelete()) {
        Storable obj = index.remove(id);
        stampMap.remove(id);
        unresolvedMap.remove(id);
        if (obj == null) {
          loadReport.addError("Entry " + e.getStamp() + ": delete of " + id + " that is not stored");
          return;
        }
        if (e.getAttributes().size() > 1) {
          getHandler(clazz, this).setAttributes(obj, e, this);
        }
        fire(DELETE, obj, null, null, true);
      } else {
        loadReport.addError("Entry " + e.getStamp() + ": unknown operation " + e.getOperation());
      }
    } catch (RuntimeException ex) {
      logger.error("Cannot replay " + e, ex);
      loadReport.addError("Entry " + e.getStamp() + ": " + ex);
    }
  }

  /** Called by StoreUtil while loading, for a reference to an object not known yet. */
  void addUnresolved(DecodeContext context) {
    StorableLogEntry entry = context.getEntry();
    if (unresolvedMap == null || entry == null || entry.getID() == null) {
      return;
    }
    String value = entry.getAttributes().get(context.getAttributeName());
    if (value == null) {
      return;
    }
    Map<String, String> map = unresolvedMap.get(entry.getID());
    if (map == null) {
      map = new HashMap<String, String>();
      unresolvedMap.put(entry.getID(), map);
    }
    map.put(context.getAttributeName(), value);
  }

  /** Sets again, now that all objects exist, the attributes whose references were not resolved. */
  private void resolve(Map<String, Map<String, String>> unresolved) {
    if (unresolved == null) {
      return;
    }
    for (Map.Entry<String, Map<String, String>> me : unresolved.entrySet()) {
      Storable obj = index.get(me.getKey());
      if (obj == null || me.getValue().isEmpty()) {
        continue;
      }
      try {
        StorableLogEntry entry = newEntry(obj.getClass(), OP_UPDATE, stampMap.get(obj.getId()), obj.getId(), me.getValue());
        getHandler(obj.getClass(), this).setAttributes(obj, entry, this);
      } catch (RuntimeException e) {
        loadReport.addError("Cannot resolve the references of " + obj + ": " + e);
      }
    }
  }

  private static Storable newInstance(Class<?> clazz) {
    try {
      java.lang.reflect.Constructor<?> c = clazz.getDeclaredConstructor();
      c.setAccessible(true);
      return (Storable) c.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot instantiate " + clazz.getName() + ": " + e, e);
    }
  }

  // ------------------------------------------------------------------
  // History read from the log
  // ------------------------------------------------------------------

  /**
   * The successive states of the object with this id, one per operation of the log (the last one
   * is its state when deleted, if it was). These are copies, not the stored object.
   */
  public List<Storable> getVersionList(final String id) throws LogException {
    final List<Storable> versions = new ArrayList<Storable>();
    if (id == null) {
      return versions;
    }
    readLog(new EntryReader() {
      Storable current;

      public void read(LogEntry entry) {
        if (!(entry instanceof StorableLogEntry) || !id.equals(((StorableLogEntry) entry).getID())) {
          return;
        }
        StorableLogEntry e = (StorableLogEntry) entry;
        current = replayCopy(current, e);
        if (current != null) {
          versions.add((Storable) current.clone());
          if (e.isDelete()) {
            current = null;
          }
        }
      }
    });
    return versions;
  }

  /**
   * The deleted objects of the class (or its subclasses), in the state they had when deleted.
   */
  public TreeSet<Storable> getDeletedSet(final Class<? extends Storable> clazz) throws LogException {
    final Map<String, Boolean> deletedMap = new HashMap<String, Boolean>();
    readLog(new EntryReader() {
      public void read(LogEntry entry) {
        if (entry instanceof StorableLogEntry) {
          StorableLogEntry e = (StorableLogEntry) entry;
          Class<?> c = getEntryClass(e.getName());
          if (e.getID() != null && c != null && clazz.isAssignableFrom(c)) {
            deletedMap.put(e.getID(), Boolean.valueOf(e.isDelete()));
          }
        }
      }
    });
    final Map<String, Storable> states = new HashMap<String, Storable>();
    final Map<String, Storable> deleted = new HashMap<String, Storable>();
    readLog(new EntryReader() {
      public void read(LogEntry entry) {
        if (!(entry instanceof StorableLogEntry)) {
          return;
        }
        StorableLogEntry e = (StorableLogEntry) entry;
        if (!Boolean.TRUE.equals(deletedMap.get(e.getID()))) {
          return;
        }
        Storable state = replayCopy(states.get(e.getID()), e);
        if (state != null && e.isDelete()) {
          states.remove(e.getID());
          deleted.put(e.getID(), state);
        } else if (state != null) {
          states.put(e.getID(), state);
        }
      }
    });
    return new TreeSet<Storable>(deleted.values());
  }

  /** Applies an entry to a detached copy (a new one for a create); null if it cannot be done. */
  private Storable replayCopy(Storable current, StorableLogEntry e) {
    try {
      Class<?> clazz = getEntryClass(e.getName());
      if (clazz == null) {
        return null;
      }
      if (e.isCreate()) {
        current = newInstance(clazz);
        current.setId(e.getID());
      }
      if (current == null) {
        return null;
      }
      getHandler(clazz, this).setAttributes(current, e, this);
      return current;
    } catch (RuntimeException ex) {
      logger.warn("Cannot replay " + e, ex);
      return current;
    }
  }

  // ------------------------------------------------------------------
  // Log file
  // ------------------------------------------------------------------

  interface EntryReader {
    void read(LogEntry entry);
  }

  /** Reads the entries of the log in order. */
  void readLog(final EntryReader reader) throws LogException {
    synchronized (this) {
      flush();
    }
    if (!file.exists()) {
      throw new LogException("The store file " + file + " does not exist");
    }
    InputStream in = null;
    try {
      in = new SequenceInputStream(Collections.enumeration(java.util.Arrays.asList(
          new ByteArrayInputStream("<JSTORE:LOG>".getBytes(StandardCharsets.UTF_8)),
          new FileInputStream(file),
          new ByteArrayInputStream("</JSTORE:LOG>".getBytes(StandardCharsets.UTF_8)))));
      InputSource source = new InputSource(in);
      source.setEncoding("UTF-8");
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      factory.newSAXParser().parse(source, new DefaultHandler() {
        int depth;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          depth++;
          if (depth == 2) {
            reader.read(toEntry(qName, atts));
          }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
          depth--;
        }
      });
    } catch (SAXException e) {
      throw new LogException("Cannot parse the store file " + file + ": " + e.getMessage(), e);
    } catch (IOException e) {
      throw new LogException("Cannot read the store file " + file + ": " + e.getMessage(), e);
    } catch (javax.xml.parsers.ParserConfigurationException e) {
      throw new LogException("No XML parser: " + e.getMessage(), e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // nothing more to read
        }
      }
    }
  }

  static LogEntry toEntry(String name, Attributes atts) {
    Map<String, String> map = new HashMap<String, String>();
    String stamp = null;
    String op = null;
    String nulls = null;
    boolean inner = name.startsWith(INNER_PREFIX);
    for (int i = 0; i < atts.getLength(); i++) {
      String att = atts.getQName(i);
      if ("stamp".equals(att)) {
        stamp = atts.getValue(i);
      } else if ("op".equals(att) && !inner) {
        op = atts.getValue(i);
      } else if (StoreUtil.NULL_LIST_ATTRIBUTE.equals(att)) {
        nulls = atts.getValue(i);
      } else {
        map.put(att, atts.getValue(i));
      }
    }
    if (nulls != null) {
      for (String att : nulls.trim().split("\\s+")) {
        if (att.length() > 0) {
          map.put(att, StoreUtil.NULL_VALUE);
        }
      }
    }
    LogEntry entry;
    if (inner) {
      entry = new InnerLogEntry(name, map);
    } else {
      StorableLogEntry e = new StorableLogEntry(name, map);
      e.setOperation(op);
      entry = e;
    }
    entry.setStamp(stamp == null ? null : new Stamp(stamp));
    return entry;
  }

  private void createEmptyFile() throws IOException {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.exists() && !dir.mkdirs()) {
      throw new IOException("Cannot create " + dir);
    }
    Files.write(file.toPath(), "<!-- Object store log: one element per operation -->\n".getBytes(StandardCharsets.UTF_8));
  }

  synchronized void write(LogEntry entry) throws IOException {
    byte[] bytes = (StoreUtil.toXml(entry) + "\n").getBytes(StandardCharsets.UTF_8);
    if (useNIO) {
      if (fileChannel == null) {
        if (!file.exists()) {
          createEmptyFile();
        }
        fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE, StandardOpenOption.APPEND);
      }
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      while (buffer.hasRemaining()) {
        fileChannel.write(buffer);
      }
    } else {
      if (out == null) {
        if (!file.exists()) {
          createEmptyFile();
        }
        out = new BufferedOutputStream(new FileOutputStream(file, true));
      }
      out.write(bytes);
      out.flush();
    }
  }

  private void flush() {
    try {
      if (out != null) {
        out.flush();
      }
    } catch (IOException e) {
      logger.warn("Cannot flush " + file, e);
    }
  }

  /** Closes the log file (it is opened again by the next write). */
  public synchronized void close() {
    try {
      if (out != null) {
        out.close();
      }
      if (fileChannel != null) {
        fileChannel.close();
      }
    } catch (IOException e) {
      logger.warn("Cannot close " + file, e);
    }
    out = null;
    fileChannel = null;
  }

  /**
   * Replaces the log with the given entries; the former log is kept under backupName if it is not
   * null.
   */
  synchronized void rewrite(List<? extends LogEntry> entries, String backupName) throws IOException {
    close();
    File tmp = new File(file.getPath() + ".tmp");
    OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
    try {
      os.write("<!-- Object store log: one element per operation -->\n".getBytes(StandardCharsets.UTF_8));
      for (LogEntry entry : entries) {
        os.write((StoreUtil.toXml(entry) + "\n").getBytes(StandardCharsets.UTF_8));
      }
    } finally {
      os.close();
    }
    if (backupName != null) {
      Files.move(file.toPath(), new File(backupName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Copies the log file. */
  public synchronized boolean backupStore(File backupFile) {
    try {
      flush();
      File dir = backupFile.getAbsoluteFile().getParentFile();
      if (dir != null && !dir.exists()) {
        dir.mkdirs();
      }
      Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      logger.warn("Cannot back up " + file + " to " + backupFile, e);
      return false;
    }
  }

  /**
   * Writes a new log holding only the milestones, the last sync mark and one create per stored
   * object (its current state); the former log is kept under backupName.
   */
  public synchronized void generateLogFromMemory(String backupName) throws IOException {
    List<LogEntry> entries = new ArrayList<LogEntry>(milestoneList);
    if (syncManager.getLastSync() != null) {
      entries.add(syncManager.getLastSync());
    }
    List<Storable> objects = new ArrayList<Storable>(index.values());
    Collections.sort(objects, new BasicStorable.IdComparator<Storable>());
    for (Storable obj : objects) {
      Stamp stamp = stampMap.get(obj.getId()) != null ? stampMap.get(obj.getId()) : nextStamp();
      Map<String, String> attributes = obj.getAttributes() != null ? obj.getAttributes() : encode(obj, this);
      entries.add(newEntry(obj.getClass(), OP_CREATE, stamp, obj.getId(), attributes));
    }
    rewrite(entries, backupName);
  }

  public LogCleaner getLogCleaner() {
    return new LogCleaner(this);
  }
}
