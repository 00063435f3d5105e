package com.daldator.jcms.datainfos;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;

import java.lang.reflect.ParameterizedType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Root class for JCMS Infos on data object. DataInfos are JavaBeans used in
 * display specific (e.g. JQueryUI widgets, ACS app, etc). It may embed data but
 * also additional data.
 *
 * E.g. a carrousel of image is embedding a list of {@link MediaInfos} which
 * contains information about the image but also determine how it may be edited.
 *
 * DataInfos implement {@link #equals(Object)} based on data id. It is useful to
 * remove duplicate items.
 *
 * @param <T>
 *          type of Data
 * @param <E>
 *          type of DataInfos
 */
public abstract class DataInfos<T extends Data, E extends DataInfos<T, E>> {

  private static final Channel CHANNEL = Channel.getChannel();

  private String                 type;

  /**
   * Transient fields are excluded from serialization. Only type and subclass fields such as title
   * or url are kept.
   */
  private transient Class<T>     dataClass;
  private transient String       dataId;
  private transient Member       member;
  private transient boolean      dataReadable;

  /**
   * Default Constructor
   */
  @SuppressWarnings("unchecked")
  public DataInfos() {
    this(null, null);
  }

  /**
   * Default Constructor
   *
   * @param dataId
   * @param member
   */
  @SuppressWarnings("unchecked")
  public DataInfos(String dataId, Member member) {
    Class<?> c = getClass();
    // Walks up the hierarchy until it finds the class that declares the DataInfos type arguments.
    // An intermediate subclass without arguments is skipped this way.
    while (!(c.getGenericSuperclass() instanceof ParameterizedType)) {
      c = c.getSuperclass();
    }
    // Takes the first type argument T. For MediaInfos extends DataInfos<Data, MediaInfos> this
    // gives Data.class.
    dataClass = (Class<T>) ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
    this.dataId = dataId;
    this.member = member;
    // The type starts as the data class's simple name, for example "Data", until a subclass calls
    // setType.
    this.type = getDataClass().getSimpleName();
  }

  /**
   * Will init the DataInfos with the data corresponding to the dataId.
   * Data values are not used if the member does not have permission to read
   * the data; default values are used if the data does not exist.
   *
   * @return the DataInfos object (for chaining)
   */
  @SuppressWarnings("unchecked")
  E init() {
    // Must run after construction, because it needs dataClass, dataId and member.
    T data = CHANNEL.getData(dataClass, dataId);
    if (data != null) {
      // If the data exists but the member cannot read it, neither init hook runs. The fields keep
      // their defaults and isDataReadable stays false.
      dataReadable = data.canBeReadBy(member);
      if (dataReadable) {
        doInitReadableData(data);
      }
    } else {
      // Reached only when no data matches the id. Unreadable data never gets here.
      doInitDefaultData(dataId);
    }
    return getThis();
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public boolean isDataReadable() {
    return dataReadable;
  }

  protected Class<T> getDataClass() {
    return dataClass;
  }

  protected String getDataId() {
    return dataId;
  }

  protected Member getMember() {
    return member;
  }

  /**
   * Utils method for Children that should return this
   *
   * @return the current DataInfos object
   */
  protected abstract E getThis();

  /**
   * Will init this DataInfos object from the readable data. This is useful to
   * feed this object with data properties (e.g. title, sources, etc.)
   *
   * @param data
   *          the readable data
   */
  protected abstract void doInitReadableData(T data);

  /**
   * Will init this DataInfos object using the data ID. This is useful when it is
   * not possible to get properties from a data (not existing). One may
   * add status in order to reflect the condition the data is not readable.
   *
   * @param dataId
   *          the data ID
   */
  protected abstract void doInitDefaultData(String dataId);

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object other) {
    // Equality uses only the data id. Instances of different subclasses with the same id are
    // equal, and two instances with null ids are equal.
    if (!(other instanceof DataInfos)) {
      return false;
    }

    if (this == other) {
      return true;
    }

    DataInfos<?, ?> that = (DataInfos<?, ?>) other;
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
