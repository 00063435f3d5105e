package generated;
import com.daldator.jcms.AbstractFileIndexListener;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jstore.Storable;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import org.apache.log4j.Logger;
/**
 * Keeps the file index of FileIndexManager: for each file path, the stored data that refer to it.
 * A file document refers to its file, and any data to the paths held by its image and media
 * fields. The TypeProcessor writes this listener for the types of the channel; this one reads the
 * file fields from the type entries, so it covers every type.
 */
public class FileIndexListener extends AbstractFileIndexListener {
  private static final Logger logger = Logger.getLogger(FileIndexListener.class);
  public FileIndexListener(HashMap<String, TreeSet<Data>> index) {
    super(index);
  }
  @Override
  public void handleCreate(Storable obj, boolean loading) {
    if (obj instanceof Data) {
      for (String path : getFiles((Data) obj)) {
        add(path, (Data) obj);
      }
    }
  }
  @Override
  public void handleCommitUpdate(Storable newObj, Storable oldObj, boolean loading) {
    handleDelete(oldObj, loading);
    handleCreate(newObj, loading);
  }
  @Override
  public void handleDelete(Storable obj, boolean loading) {
    if (obj instanceof Data) {
      for (String path : getFiles((Data) obj)) {
        remove((Data) obj, path);
      }
    }
  }
  /**
   * The file paths the data refers to, in every language of the channel.
   */
  private Set<String> getFiles(Data data) {
    Set<String> files = new TreeSet<String>();
    if (data instanceof FileDocument) {
      addFile(files, ((FileDocument) data).getFilename());
    }
    Channel channel = Channel.getChannel();
    for (TypeFieldEntry entry : channel.getAllTypeFieldEntries(data.getClass())) {
      if (!"image".equals(entry.getEditor()) && !"media".equals(entry.getEditor())) {
        continue;
      }
      for (String lang : channel.getLanguageList()) {
        try {
          Object value = data.getFieldValue(entry.getName(), lang, false);
          if (value instanceof String) {
            addFile(files, (String) value);
          } else if (value instanceof String[]) {
            for (String v : (String[]) value) {
              addFile(files, v);
            }
          }
        } catch (NoSuchFieldException ex) {
          logger.debug("No value for file field " + entry.getName() + " of " + data.getClass(), ex);
        }
      }
    }
    return files;
  }
  private static void addFile(Set<String> files, String path) {
    if (path != null && path.length() > 0) {
      files.add(path);
    }
  }
}
// **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY ***
// 3SDhUpsoKaIxNW2FUedRVw==
