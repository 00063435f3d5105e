package com.daldator.jcms.datainfos;

import com.daldator.jcms.Member;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * PluginDataInfos is a basic DataInfos specifically design to registered by
 * plugin manager and used to provide arbitrary and minimal information about a
 * data. E.g. last modifier, text summary, etc. It may also include specific
 * display information (e.g. icon, color scheme) for the data.
 * <p>
 * A secondary goal of PluginDataInfos is to provide an interface for plugin in
 * order to expose information to other 3rd party components.
 * E.g. current workflow or workflow performed in a chart, or current instance
 * status if using instant collaboration, etc.
 */
public abstract class PluginDataInfos {

  /**
   * Transient, so serialized output carries only the subclass fields.
   */
  private transient String dataId;
  private transient Member member;

  /**
   * Default Constructor
   */
  public PluginDataInfos() {
    this(null, null);
  }

  /**
   * Default Constructor
   *
   * @param dataId
   * @param member
   */
  public PluginDataInfos(String dataId, Member member) {
    this.dataId = dataId;
    this.member = member;
  }

  /**
   * @return the dataId
   */
  protected String getDataId() {
    return dataId;
  }

  /**
   * @return the member
   */
  protected Member getMember() {
    return member;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object other) {
    // Equality uses only the data id. The member and the concrete subclass are ignored, and two
    // null ids compare equal.
    if (!(other instanceof PluginDataInfos)) {
      return false;
    }

    if (this == other) {
      return true;
    }

    PluginDataInfos that = (PluginDataInfos) other;
    return (new EqualsBuilder().append(getDataId(), that.getDataId())).isEquals();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Hashed on the data id alone to match equals.
    return (new HashCodeBuilder()).append(getDataId()).hashCode();
  }

}
