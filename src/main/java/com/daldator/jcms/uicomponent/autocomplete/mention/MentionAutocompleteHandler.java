/*
 * Turns a mention autocomplete request into a JSON string. getResult hands the logged member, the
 * query text and an optional member id to a MentionAutocompleteResult, then serializes the
 * returned members with a mapper on which the nested serializer is registered for Member. Each
 * member becomes an object of nine string fields. A serialization failure is logged and yields
 * null instead of an exception.
 */
package com.daldator.jcms.uicomponent.autocomplete.mention;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.daldator.jcms.Member;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.uicomponent.autocomplete.AbstractAutocompleteHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Handle the JSON response for mention filter
 */
public class MentionAutocompleteHandler extends AbstractAutocompleteHandler<String> {

  public static final String REVISION = "$Revision: 123553 $";
  
  private static final Logger LOG = Logger.getLogger(MentionAutocompleteHandler.class);
  
  /** The id of the member */
  private String memberId;

  /**
   * @return the memberId
   */
  public String getMemberId() {
    return memberId;
  }

  /**
   * @param memberId the memberId to set
   */
  public void setMemberId(String memberId) {
    this.memberId = memberId;
  }

  @Override
  public String getResult() {
    MentionAutocompleteResult ac = new MentionAutocompleteResult();
    ac.setLoggedMember(getLoggedMember());
    ac.setSearchText(getAutocomplete());
    ac.setMemberId(getMemberId());
    List<Member> result = ac.getResult();
    // MentionAutocompleteResult returns null when the member id names no member, or one the logged
    // member cannot read; mapping null to an empty list makes the JSON an empty array instead of
    // null.
    if (result == null) {
      result = Collections.emptyList();
    }
    
    String jsonResult = null;
    try {
      ObjectMapperBuilder mapperBuilder = new ObjectMapperBuilder();
      mapperBuilder.excludeAllProperties();

      ObjectMapper mapper = mapperBuilder.getMapper();
      mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
      mapper.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, false);
      // The serializer is built with Member.class, which becomes its handled type, so the module
      // binds it to Member and each list element is written by it instead of by bean
      // introspection.
      SimpleModule module = new SimpleModule("MentionAutocompleteMemberModule", new Version(1, 0, 0, null, null, null));
      module.addSerializer(new MentionAutocompleteMemberSerializer(Member.class));
      mapper.registerModule(module);
      jsonResult = mapper.writeValueAsString(result);

      if (LOG.isDebugEnabled()) {
        LOG.debug("RESULT: " + jsonResult);
      }
    } catch (JsonProcessingException e) {
      LOG.warn("Could not serialize result to JSON: " + e.getMessage(), e);
    }

    return jsonResult;
  }

  /**
   * Custom serializer for the Member object
   */
  class MentionAutocompleteMemberSerializer extends StdSerializer<Member> {
    
    public MentionAutocompleteMemberSerializer() {
      this(null);
    }

    public MentionAutocompleteMemberSerializer(Class<Member> t) {
      super(t);
    }

    @Override
    public void serialize(Member member, JsonGenerator jgen, SerializerProvider provider)
        throws IOException, JsonProcessingException {

        // A null element in the list is written as JSON null, so the array keeps its length.
        if (member == null) {
          jgen.writeNull();
          return;
        }

        jgen.writeStartObject();

        // The class field carries the runtime class name, so a subclass of Member reports its own
        // name; writeStringField emits JSON null for a null value, so fields such as photo may
        // come out null.
        jgen.writeStringField("class", member.getClass().getName());
        jgen.writeStringField("id", member.getId());
        jgen.writeStringField("login", member.getLogin());
        jgen.writeStringField("name", member.getName());
        jgen.writeStringField("firstName", member.getFirstName());
        jgen.writeStringField("photo", member.getPhoto());
        jgen.writeStringField("fullName", member.getFullName());
        jgen.writeStringField("initials", member.getInitials());
        jgen.writeStringField("initialsColor", member.getInitialsColor());

        jgen.writeEndObject();
    }
  }
}
