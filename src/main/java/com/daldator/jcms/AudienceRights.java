package com.daldator.jcms;

import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * This store listener aims at giving the right to read publication to a {@link Member} depending on the axes :
 * Publication Categories X Member Read Categories.
 * 
 * For each axes, the Member should have at least one read Category that correspond of one Publication Category.
 * 
 */
public class AudienceRights extends BasicStoreListener {

  public static final String REVISION = "$Revision: 107554 $";
  
  private static final Logger logger = Logger.getLogger(AudienceRights.class);

  protected Channel channel = Channel.getChannel();
  
  /**
   * Indicate if the {@link AudienceRights} is enabled
   * <br /><br />
   * Audience Rights are activated if the property audience-rigths.enabled is set to yes.
   * They are disabled if there is no axis defined.
   */
  protected boolean isEnabled;
  
  /**
   * The list of axes Category 
   * <br /><br />
   * The list of the categories axes to use by the {@link AudienceRights}. Once defined, a {@link Member} can only read
   * a {@link Publication} if, on each axis, they share at least one {@link Category}. 
   */
  protected List<Category> categoriesAxesList;

  /**
   * The list of BitSet representing the categories axes.
   */
  protected List<BitSet> categoriesAxesBSList;

  /**
   * The number of {@link Category} handled.
   */
  protected int categoryNumber = 0;
  
  /**
   * Store the {@link BitSet} index of {@link Category}. Each index can then be used to generate the {@link BitSet} value of 
   * any {@link Storable} that can contains {@link Category}.
   */
  protected ConcurrentHashMap<Category, BitSet> categoryToBSMap = new ConcurrentHashMap<Category, BitSet>();
 
  /**
   * Store the {@link BitSet} value of {@link Publication} for checking the audience rights. The {@link BitSet} are built depending on the {@link Category} indexes. 
   */
  protected ConcurrentHashMap<Publication, BitSet> publicationToBSMap = new ConcurrentHashMap<Publication, BitSet>();

  /**
   * Store the {@link BitSet} value of {@link Member} for checking the audience rights. The {@link BitSet} are built depending on the {@link Category} indexes.
   */
  protected ConcurrentHashMap<Member, BitSet> memberToBSMap = new ConcurrentHashMap<Member, BitSet>();
  
  /**
   * Settings are read once here; reloadProperties re-reads them later.
   */
  private AudienceRights() {
    reloadProperties();
  }
  
  /**
   * With an empty axis list, rights are disabled whatever the flag says. A changed axis list drops
   * only the cached axis bitsets; member and publication caches stay.
   */
  public void reloadProperties() {
    isEnabled = Util.toBoolean(channel.getProperty("audience-rigths.enabled"), false);
    setCategoriesAxesList(JcmsUtil.stringToDataList(channel.getProperty("audience-rigths.axes"), ", ", Category.class));
    logger.info("Audience Rights is " + (isEnabled ? "enabled" : "disabled"));
    if (isEnabled) {
      if (Util.isEmpty(categoriesAxesList)) {
        logger.warn("No categories axes defined, disabling Audience Rights");
        this.isEnabled = false;
      } else {
        logger.info("Audience Rights' categories axes: ");
        for (Category axe : categoriesAxesList) {
          logger.info(" " + axe.getName() + " (" + axe.getId() + ")");
        }
      }
    }
  }
  
  /**
   * Is the {@link AudienceRights} enabled 
   */
  public boolean isEnabled() {
    return this.isEnabled;
  }
  
  /**
   * @return The list of the categories axes to use by the {@link AudienceRights}. Once defined, a {@link Member} can only read
   * a {@link Publication} if, on each axis, they share at least one {@link Category}. 
   */
  public List<Category> getCategoriesAxesList() {
    return this.categoriesAxesList;
  }
  
  private static AudienceRights singleton = null;
  
  public static AudienceRights getInstance() {
    if (singleton == null) {
      singleton = new AudienceRights();
    }
    return singleton;
  }
  
  /**
   * Check the rights of the {@link Member} on the given {@link Publication}.
   * 
   * @param publication the {@link Publication} to check
   * @param m the {@link Member} to check
   * 
   * @return True if the {@link Member} if authorized to read the {@link Publication} or false otherwise
   */
  public boolean checkRights(Publication publication, Member m) {
    // When disabled, every read is allowed. When enabled, a null publication or member is denied.
    if (!isEnabled) {
      return true;
    }
    if (publication == null || m == null) {
      return false;
    }
    
    BitSet publiBS = getPublicationBS(publication);
    BitSet memberAudienceBS = getMemberBS(m);
  
    // On every axis, the member's bits within that axis must share a bit with the publication. For
    // example, with axis {0,1,2} and member {1,5}, publication {1} passes and publication {5}
    // fails.
    for (BitSet axeBS : getCategoriesAxesBSList()) {
      // Cloned because and() changes its receiver, and the member bitset is the cached instance.
      BitSet memberAxeBS = (BitSet) memberAudienceBS.clone();
      memberAxeBS.and(axeBS);
      if (!memberAxeBS.intersects(publiBS)) {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Get the {@link BitSet} value of {@link Publication} for checking the audience rights. The {@link BitSet} are built depending on the {@link Category} indexes.
   * 
   * @param publication the {@link Publication} to get the {@link BitSet} value
   * 
   * @return the {@link BitSet} value of the {@link Publication}
   */
  protected BitSet getPublicationBS(Publication publication) {
    // Computed once under the lock and cached until clearPublicationBS. Only the publication's
    // direct categories are set.
    BitSet result = publicationToBSMap.get(publication);
    if (result == null) {
      synchronized (publicationToBSMap) {
        result = publicationToBSMap.get(publication);
        if (result == null) {
          result = getCategorySetBS(publication.getCategorySet());
          publicationToBSMap.put(publication, result);
        }
      }
    }
    return result;
  }

  protected void clearPublicationBS(Publication publication) {
    publicationToBSMap.remove(publication);
  }
  
  /**
   * Get the {@link BitSet} value of {@link Member} for checking the audience rights. The {@link BitSet} are built depending on the {@link Category} indexes.
   * 
   * @param m the {@link Member} to get the {@link BitSet} value
   * 
   * @return the {@link BitSet} value of the {@link Member}
   */
  protected BitSet getMemberBS(Member m) {
    BitSet result = memberToBSMap.get(m);
    if (result == null) {
      synchronized (memberToBSMap) {
        result = memberToBSMap.get(m);
        if (result == null) {
          result = computeMemberBS(m);
          memberToBSMap.put(m, result);
        }
      }
    }
    return result;
  }
  
  /**
   * Compute the {@link BitSet} value of {@link Member}.
   * A {@link Member} is allowed to see the {@link Category}s specified in the {@link Member}'s readCategories, their ancestors and their descendants.
   * 
   * @param m the {@link Member} we need a {@link BitSet} value
   * 
   * @return the {@link BitSet} value of the {@link Member}
   */
  protected BitSet computeMemberBS(Member m) {
    // A member with no read categories gets an empty bitset and is denied on every axis while the
    // rights are enabled.
    TreeSet<Category> readCategoriesSet = m.getReadCategorySet();
    if (Util.isEmpty(readCategoriesSet)) {
      return new BitSet();
    }
    Set<Category> allCategories = new HashSet<Category>();
    for (Category rCat : readCategoriesSet) {
      if (rCat == null) {
        continue;
      }
      allCategories.addAll(rCat.getAncestorList());
      allCategories.add(rCat);
      allCategories.addAll(rCat.getDescendantSet());
    }

    return getCategorySetBS(allCategories);
  }
  
  protected void clearMemberBS(Member m) {
    memberToBSMap.remove(m);
  }
  
  protected void clearMemberBSListMap() {
    synchronized (memberToBSMap) {
      memberToBSMap.clear();
    }
  }

  /**
   * Get the {@link BitSet} index of {@link Category}. Each index will be used to generate the {@link BitSet} value of any {@link Storable} that can contains {@link Category} whether they are directly or indirectly specified.
   * 
   * @param category the {@link Category} to get the {@link BitSet} value
   * 
   * @return the {@link BitSet} index of the {@link Category}
   */
  protected BitSet getCategoryBS(Category category) {
    // Each new category takes the next bit index: the first gets bit 0, the second bit 1. Indexes
    // are never reused or removed, and categoryNumber changes only under this lock.
    BitSet result = categoryToBSMap.get(category);
    if (result == null) {
      synchronized (categoryToBSMap) {
        result = categoryToBSMap.get(category);
        if (result == null) {
          result = new BitSet(categoryNumber+1);
          result.set(categoryNumber);
          categoryToBSMap.put(category, result);
          categoryNumber++;
        }
      }
    }
    return result;
  }

  /**
   * The cached axis bitsets are dropped only when the string form of the list changes.
   */
  private synchronized void setCategoriesAxesList(List<Category> newCategoriesAxesList) {
    String oldValue = JcmsUtil.dataListToString(this.categoriesAxesList, ",");
    String newValue = JcmsUtil.dataListToString(newCategoriesAxesList, ",");
    this.categoriesAxesList = newCategoriesAxesList;
    if (!oldValue.equals(newValue)) {
      clearCategoriesAxesBSList();
    }
  }
  
  protected synchronized List<BitSet> getCategoriesAxesBSList() {
    if (this.categoriesAxesBSList == null) {
      this.categoriesAxesBSList = computeCategoriesAxesBSList();
    }
    return categoriesAxesBSList;
  }
  
  /**
   * Each axis covers the axis category plus all its descendants.
   */
  protected synchronized List<BitSet> computeCategoriesAxesBSList() {
    List<BitSet> bsList = new ArrayList<BitSet>();
    for (Category parentCat : categoriesAxesList) {
      Set<Category> catSet = new HashSet<Category>();
      catSet.add(parentCat);
      catSet.addAll(parentCat.getDescendantSet());
      bsList.add(getCategorySetBS(catSet));
    }
    return bsList;
  }
  
  protected synchronized void clearCategoriesAxesBSList() {
    this.categoriesAxesBSList = null;
  }
  
  protected BitSet getCategorySetBS(Set<Category> categoriesSet) {
    BitSet result = new BitSet();
    for (Category category : categoriesSet) {
      result.or(getCategoryBS(category));
    }
    return result;
  }

  @Override
  public void handleCreate(Storable storable, boolean loading) {
    // Store events are ignored until the channel is available.
    if (!channel.isAvailable()) {
      return;
    }
    updateStorableBS(storable);
  }

  @Override
  public void handleCommitUpdate(Storable storable, Storable oldStorable, boolean loading) {
    if (!channel.isAvailable()) {
      return;
    }
    updateStorableBS(storable);
  }

  @Override
  public void handleDelete(Storable storable, boolean loading) {
    if (!channel.isAvailable()) {
      return;
    }
    updateStorableBS(storable);
  }

  /**
   * Does nothing while disabled, so caches built earlier are not invalidated then.
   */
  protected void updateStorableBS(Storable storable) {
    if (!isEnabled) {
      return;
    }
    if (storable instanceof Publication) {
      clearPublicationBS((Publication)storable);
    } else if (storable instanceof Category) {
      // A category change can alter ancestors and descendants, so axis and all member bitsets are
      // rebuilt. Publication bitsets are kept.
      clearCategoriesAxesBSList();
      clearMemberBSListMap(); // Should just refresh the storable Category ???
    } else if (storable instanceof Member) {
      clearMemberBS((Member)storable);
    }
  }
  
}
