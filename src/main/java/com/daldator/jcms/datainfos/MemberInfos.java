package com.daldator.jcms.datainfos;

import com.daldator.jcms.Member;

/**
 * MemberInfos is a DataInfos for a mentioned member: the id or login written in the content
 * (source), and, when the member is readable, its id and full name.
 */
public class MemberInfos extends DataInfos<Member, MemberInfos> {

  private String source;
  private String id;
  private String fullName;

  MemberInfos() {
    // protect against direct instanciate
  }

  /**
   * @param dataId the id (or login) of the member
   * @param member the member to check permission
   */
  MemberInfos(String dataId, Member member) {
    super(dataId, member);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected MemberInfos getThis() {
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doInitReadableData(Member data) {
    setSource(getDataId());
    setId(data.getId());
    setFullName(data.getFullName());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doInitDefaultData(String dataId) {
    // No such member: only the id (or login) written in the content is known.
    setSource(dataId);
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

}
