/*
 * Turns a JSON object into a Member by its string id field, with a shared cache placed in front of
 * the channel lookup. An id found in the channel gives the real member. An unknown id gives an
 * in-memory placeholder: a DBMember when the id has the database form, and a plain Member
 * otherwise. Either result is cached, so later reads of the same id reuse that instance without
 * another lookup.
 */
package com.daldator.jcms.analytics;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.StdDeserializer;

public class MemberDeserializer extends StdDeserializer<Member> {

  private static final Logger LOG = Logger.getLogger(MemberDeserializer.class);
  private static final int CACHE_MAX_ENTRIES = 1000;
  /**
   * An access-ordered LinkedHashMap wrapped for synchronized access. Each get refreshes its entry,
   * and the least recently used entry is dropped once more than 1000 are held.
   */
  private static Map<String, Member> mbrCache = Collections.synchronizedMap(new LinkedHashMap<String, Member>(CACHE_MAX_ENTRIES, 0.75f, true) {
    public boolean removeEldestEntry(java.util.Map.Entry<String, Member> eldest) {
      return    size()    >    CACHE_MAX_ENTRIES;
    }
  });
  public MemberDeserializer() {
    super(Member.class);
  }

  @Override
  public Member deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Deserializing a Member");
    }

    // Starts as an empty Member, so an object with no id field yields that empty Member rather
    // than null.
    Member member = new Member();
    JsonToken json_token;
    while ((json_token = parser.nextToken()) != JsonToken.END_OBJECT) {
      if (json_token == null) {
        continue;
      }
      switch (json_token) {
        case VALUE_STRING: {
          if ("id".equals(parser.getCurrentName())) {
            String id = parser.getText();
            if (LOG.isTraceEnabled()) {
              LOG.trace("[JSON Parsing] searching member: " + parser.getCurrentName()+ " - " + id);
            }
            Member cachedMember = mbrCache.get(id);
            if (cachedMember != null) {
              member = cachedMember;
            } else {
              Member searchedMember = Channel.getChannel().getMember(id);
              if (searchedMember != null) {
                if (LOG.isTraceEnabled()) {
                  LOG.trace("[JSON Parsing] member found: " + searchedMember.getId() + " - " + searchedMember.getFullName());
                }
                member = searchedMember;
              } else {
                if (LOG.isTraceEnabled()) {
                  LOG.trace("[JSON Parsing] member not found: " + id+" - Create a new dummy member in memory");
                }
                // only for DBMember - Create only member in memory
                if (HibernateUtil.isDBDataJcmsId(id)) {
                  // The DBMember placeholder gets only the numeric element id parsed from the jcms
                  // id, not the full id string, and is then evicted from the Hibernate session.
                  Long elementId = (Long)HibernateUtil.parseJcmsId(id)[0];
                  member = new DBMember();
                  member.setId(String.valueOf(elementId));
                  HibernateUtil.evict(member);
                } else {
                  member = new Member();
                  member.setId(id);
                }
              }
              // Placeholders are cached as well, so a member created later with this id is not
              // seen while the entry stays in the cache.
              mbrCache.put(id, member);
            }
          }
          break;
        } 
        default: break;
      }
    }
    return member;
  }
}
