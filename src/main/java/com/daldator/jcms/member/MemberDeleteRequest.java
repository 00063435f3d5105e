package com.daldator.jcms.member;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

public class MemberDeleteRequest extends Data implements DBData {

  public static final String URID_FIELD                 = "urid";
  public static final String MEMBER_TO_DELETE_ID_FIELD  = "memberToDeleteId";

  protected transient String                urid;
  protected transient Member                memberToDelete;
  protected transient String                memberToDeleteId;
  protected transient Map<String,?>         contextMap;

  /**
   * Default constructor. context map is initialized to an empty Hashmap.
   */
  public MemberDeleteRequest() {
    contextMap = new HashMap<>();
  }

  public String getUrid() { return urid; }

  public void setUrid(String urid) { this.urid = urid; }

  public Member getMemberToDelete() { return memberToDelete; }

  public void setMemberToDelete(Member member) {
    // Cleared so the id is derived from the member from now on.
    memberToDeleteId = null;
    memberToDelete = member;
  }

  /**
   * Uses the member's id when the member is known, and falls back to the stored id when the lookup
   * found no member.
   */
  public String getMemberToDeleteId() {
    if (memberToDelete == null) {
      return memberToDeleteId; // Id for Member not in DB
    } else {
      return memberToDelete.getId();
    }
  }

  public void setMemberToDeleteId(String id) {
    memberToDeleteId = id;
    // The member is looked up from the id. The id is kept even when no member is found.
    memberToDelete = this.channel.getData(Member.class, memberToDeleteId);
  }

  /**
   * Set context map of this MemberDeleteRequest
   *
   * @param map
   *          Map of context for this <code>MemberDeleteRequest</code>. All
   *          values not of type <code>String</code>, <code>String[]</code>,
   *          <code>Boolean</code>, <code>Integer</code>, <code>Long</code>,
   *          <code>Double</code>, <code>Float</code> or <code>Character</code>
   *          are removed from the map
   */
  public void setContextMap(Map<String,?> map) {
    // Copies the input, so filtering never changes the caller's map. A null input becomes an empty
    // map.
    this.contextMap = map != null ? new HashMap<>(map) : new HashMap<>();
    // Drops values of any other type; null values are kept.
    contextMap
      .values()
      .removeIf(o -> (o != null
          && !(o instanceof String)
          && !(o instanceof String[])
          && !(o instanceof Boolean)
          && !(o instanceof Integer)
          && !(o instanceof Long)
          && !(o instanceof Double)
          && !(o instanceof Float)
          && !(o instanceof Character)));
  }

  public Map<String,?> getContextMap() {
    return contextMap;
  }

  /**
   * Get context map of this MemberDeleteRequest as a json string
   * which is more convenient to persist in DB
   *
   * @return A json string representing the context map of this MemberDeleteRequest
   */
  public String getContextMapStr() {
    return Util.map2json(contextMap);
  }

  /**
   * Set context map for this MemberDeleteRequest from JSON string
   *
   * @param contextMapStr JSON string representing context map. It will be converted into a map
   */
  public void setContextMapStr(String contextMapStr) {
    // Goes through setContextMap, so maps read back from JSON get the same type filtering.
    setContextMap(Util.json2map(contextMapStr));
  }

}
