package generated;

import com.daldator.jcms.db.DBData;
import com.daldator.jcms.mail.MailMessage;

/**
 * Mail message stored in the database: MailManager creates one for each message fetched from an
 * incoming mail account. All its fields are those of MailMessage.
 * Written in the shape the TypeProcessor gives generated types.
 */
public class DBMailMessage extends MailMessage implements DBData {

  public DBMailMessage() {
    super();
  }

  /**
   * Copy constructor.
   */
  public DBMailMessage(DBMailMessage other) {
    super(other);
  }
}
