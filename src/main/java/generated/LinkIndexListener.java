package generated;
import com.daldator.jcms.AbstractLinkIndexListener;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jstore.Storable;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import org.apache.log4j.Logger;
/**
 * Keeps the link index of LinkIndexManager: for each stored data, the data that its link fields
 * point to, under the name of the field. The link fields are those of the type definitions. The
 * TypeProcessor writes this listener for the types of the channel; this one reads the link fields
 * from the type entries, so it covers every type.
 */
public class LinkIndexListener extends AbstractLinkIndexListener {
  private static final Logger logger = Logger.getLogger(LinkIndexListener.class);
  public LinkIndexListener(TreeMap<Data, Map<Class<? extends Data>, Map<String, TreeSet<Data>>>> jstoreIndex,
                           TreeMap<String, Map<Class<? extends Data>, Map<String, TreeSet<Data>>>> jcmsdbIndex) {
    super(jstoreIndex, jcmsdbIndex);
  }
  @Override
  public void handleCreate(Storable obj, boolean loading) {
    index(obj, true);
  }
  @Override
  public void handleCommitUpdate(Storable newObj, Storable oldObj, boolean loading) {
    index(oldObj, false);
    index(newObj, true);
  }
  @Override
  public void handleDelete(Storable obj, boolean loading) {
    index(obj, false);
  }
  /**
   * Adds or removes the links of every link field of the data. Only data of the store are sources:
   * database data are not indexed here.
   */
  private void index(Storable obj, boolean add) {
    if (!(obj instanceof Data) || ((Data) obj).isDBData()) {
      return;
    }
    Data source = (Data) obj;
    for (TypeFieldEntry entry : Channel.getChannel().getAllTypeFieldEntries(source.getClass())) {
      if (!entry.isLink()) {
        continue;
      }
      String name = entry.getName();
      try {
        Object value = source.getFieldValue(name);
        if (add) {
          add(source, value, name);
        } else {
          remove(source, value, name);
        }
      } catch (NoSuchFieldException ex) {
        logger.debug("No value for link field " + name + " of " + source.getClass(), ex);
      }
    }
  }
  private void add(Data source, Object value, String name) {
    if (value instanceof Data) {
      add(source, (Data) value, name);
    } else if (value instanceof Data[]) {
      add(source, (Data[]) value, name);
    } else if (value instanceof String[]) {
      add(source, (String[]) value, name);
    } else if (value instanceof String) {
      add(source, (String) value, name);
    } else if (value instanceof Collection) {
      add(source, (Collection<?>) value, name);
    } else if (value instanceof Map) {
      add(source, (Map<String, ?>) value, name);
    }
  }
  private void remove(Data source, Object value, String name) {
    if (value instanceof Data) {
      remove(source, (Data) value, name);
    } else if (value instanceof Data[]) {
      remove(source, (Data[]) value, name);
    } else if (value instanceof String[]) {
      remove(source, (String[]) value, name);
    } else if (value instanceof String) {
      remove(source, (String) value, name);
    } else if (value instanceof Collection) {
      remove(source, (Collection<?>) value, name);
    } else if (value instanceof Map) {
      remove(source, (Map<String, ?>) value, name);
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// JzB6me/PVSo7GcM0qd+KZQ==
