package com.daldator.jcms.rest;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.PagerHandler;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.IteratorUtils;
import org.restlet.data.Form;
import org.restlet.data.Request;

/**
 * This is an object that allows pagination for application RESTful WS.
 * It can keep track of the current state of pagination (start, pagesize, pagerall)
 * and compute the pager according its parameters and the data collection.
 */
@SuppressWarnings("rawtypes")
public class PagerData implements Iterable<Object> {
	
	/**
	 * Declared before the page size fields because their initializers read settings from it, and
	 * field initializers run in textual order.
	 */
	private Channel channel = Channel.getChannel();
	
	/**
	 * The "rest." property wins over the general pager property, which wins over the built-in 500.
	 */
	private int defaultPageSize = channel.getIntegerProperty(
			"rest.pager.default-page-size",
			channel.getIntegerProperty("pager.default-page-size", 500));

	private int[] authorizedPageSize = channel.getIntArrayProperty(
			"rest.pager.page-sizes",
			channel.getIntArrayProperty("pager.page-sizes", new int[] { 10, 20, 50, 100, 200, 500 }));

	private int pagerAllLimit = channel.getIntegerProperty(
			"rest.pager.pager-all-limit",
			channel.getIntegerProperty("pager.pager-all-limit", 500));

	/**
	 * J2EE HTTP Servlet Request to be passed to create a pager handler.
	 */
	private HttpServletRequest j2eeRequest = null;
	private boolean hasRequestPagerData = false;
	
	private int start = 0;
	
	private String sort = null;
	private boolean reverse = false;
	
	/**
	 * Depends on defaultPageSize being initialized above. The query parameters may override it
	 * later.
	 */
	private int pageSize = defaultPageSize;
	private boolean pagerAll = false;
	private int total = -1;
	
	private boolean collection = false;
	private String collectionTagName = null;
	private Map<String, String> collectionTagAttributeMap;
	
	private String itemTagName = null;
	@SuppressWarnings("unchecked")
	private Collection itemCollection = null;
	
	private PagerHandler pagerHandler = null;

	/**
	 * Constructs a pager from the query parameters of the RESTlet request.
	 * 
	 * @param request is the RESTlet request to get query parameters.
	 * @param j2eeServletRequest is the J2EE HTTP Servlet Request to be passed to create a pager handler.
	 */
	public PagerData(Request request, HttpServletRequest j2eeServletRequest) {
		j2eeRequest = j2eeServletRequest;
		
		// With no request or no query string, every field keeps its default and
		// hasRequestPagerData stays false.
		if (request == null || Util.isEmpty(request.getResourceRef().getQuery())) {
			return;
		}
		
		Form queryForm = RestUtil.getForm(request.getResourceRef().getQuery());

		String startStr = queryForm.getFirstValue("start");
		try {
			// A missing or non-numeric value makes Integer.valueOf throw NumberFormatException,
			// which leaves start at 0. Negative values are kept as given.
			Integer startInt = Integer.valueOf(startStr);
			if (null != startInt) {
				this.start = startInt;
				hasRequestPagerData = true;
			}
		} catch (NumberFormatException e) {
			// nop
		}

		this.sort = queryForm.getFirstValue("sort");
		if (sort != null) {
			hasRequestPagerData = true;
		}

		String reverseStr = queryForm.getFirstValue("reverse");
		// Only the exact lowercase "true" sets reverse, but any value, even "false", counts as
		// pager data.
		this.reverse = "true".equals(reverseStr);
		if (reverseStr != null) {
			hasRequestPagerData = true;
		}

		String pageSizeStr = queryForm.getFirstValue("pageSize");
		try {
			// No range check here. A negative page size is replaced by defaultPageSize when the
			// pager handler is built.
			Integer pageSizeInt = Integer.valueOf(pageSizeStr);
			if (null != pageSizeInt) {
				this.pageSize = pageSizeInt;
				hasRequestPagerData = true;
			}
		} catch (NumberFormatException e) {
			// nop
		}

		// pagerAll replaces any given pageSize with pagerAllLimit, whatever the parameter order.
		// It does not set hasRequestPagerData.
		this.pagerAll = "true".equals(queryForm.getFirstValue("pagerAll"));
		if (pagerAll) {
			this.pageSize = this.pagerAllLimit;
		}
		
	}
	
	/**
	 * Initialize an object according to parameters as {@link Map} object parsed in step decoding.
	 * 
	 * @param parameters is the parsed form request.
	 */
	public void initFromFormParameters(LinkedHashMap<String, List<String>> parameters) {
		// Uses the same parsing rules as the constructor, reading only the first value of each
		// parameter. A null or empty map leaves the state unchanged.
		if (Util.isEmpty(parameters)) {
			return;
		}

		String startStr = Util.getFirst(parameters.get("start"));
		try {
			Integer startInt = Integer.valueOf(startStr);
			if (null != startInt) {
				this.start = startInt;
				hasRequestPagerData = true;
			}
		} catch (NumberFormatException e) {
			// nop
		}

		this.sort = Util.getFirst(parameters.get("sort"));
		if (sort != null) {
			hasRequestPagerData = true;
		}

		String reverseStr = Util.getFirst(parameters.get("reverse"));
		this.reverse = "true".equals(reverseStr);
		if (reverseStr != null) {
			hasRequestPagerData = true;
		}

		String pageSizeStr = Util.getFirst(parameters.get("pageSize"));
		try {
			Integer pageSizeInt = Integer.valueOf(pageSizeStr);
			if (null != pageSizeInt) {
				this.pageSize = pageSizeInt;
				hasRequestPagerData = true;
			}
		} catch (NumberFormatException e) {
			// nop
		}

		this.pagerAll = "true".equals(Util.getFirst(parameters.get("pagerAll")));
		if (pagerAll) {
			this.pageSize = this.pagerAllLimit;
		}
	}
	
		
	/**
	 * @return the pageSize as case 1) custom pager (with a pager handler) : pagerHandler's getPageSize
	 *                               2) no custom pager : pageSize  
	 * @see PagerData#getPageSize() 
	 */
	public int getPageSize() {
		// Once setCollection or setFromPageResult has built the handler, the getters report the
		// handler's values and the setters no longer change what they return.
		return pagerHandler != null ? pagerHandler.getPageSize() : pageSize; 
	}
	
	/**
	 * @return true as case 1) custom pager (with a pager handler) : pagerHandler's isPagerAll
	 *                      2) no custom pager : pagerAll
	 * @see PagerData#isPagerAll()
	 */
	public boolean isPagerAll() { 
		return pagerHandler != null ? pagerHandler.isPagerAll() : pagerAll; 
	}
	
	/**
	 * @return true if there is pager parameters (start, sort, reverse, pageSize, pagerAll) in the RESTlet request. 
	 */
	public boolean hasRequestPagerData() {
		return hasRequestPagerData;
	}
	
	/**
	 * @return the start as case 1) custom pager (with a pager handler) : pagerHandler's getStart
	 *                        2) no custom pager : start
	 * @see PagerData#getStart()
	 */
	public int getStart() { 
		return pagerHandler != null ? pagerHandler.getStart() : start;
	}
	
	/**
	 * Sets the start field's pager (different from field of pager handler).
	 * @param start index in the collection to display the items.
	 */
	public void setStart(int start) {
		// Before setFromPageResult, this value also sets how many null placeholders are added in
		// front of the page.
		this.start = start;
	}
	
	/**
	 * @return  the sort field as case 1) custom pager (with a pager handler) : pagerHandler's getSort
	 *                                 2) no custom pager : sort
	 * @see PagerData#getSort()
	 */
	public String getSort() {
		return pagerHandler != null ? pagerHandler.getSort() : sort;
	}

	/**
	 * Sets the sort field. It will be passed to the pagerHandler.
	 * @param sort defines the property of data used to sort.
	 */
	public void setSort(String sort) {
		this.sort = sort;
	}
	
	/**
	 * @return true as case 1) custom pager (with a pager handler) : pagerHandler's isReverse
	 *                      2) no custom pager : reverse
	 * @see PagerData#isReverse()
	 */
	public boolean isReverse() { 
		return pagerHandler != null ? pagerHandler.isReverse() : reverse;
	}
	
	/**
	 * Sets value for reverse.
	 * @param reverse is true to reverse the sort order.
	 */
	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}
	
	/**
	 * @return true if the pager works with a simple collection.
	 */
	public boolean isCollection() {
		return this.collection;
	}
	
	/**
	 * Sets the pager (with {@link PagerHandler} object) for a {@link PageResult} and determines its properties.
	 * @param pageResult is a result of a SQL query returned in a page from a Raw.
	 */
	@SuppressWarnings("unchecked")
	public void setFromPageResult(PageResult<?> pageResult) {
		// A negative page size falls back to the default.
		int currentPageSize = this.pageSize >= 0 ? this.pageSize : this.defaultPageSize;

		this.pagerHandler = new PagerHandler(
				this.j2eeRequest, this.channel.getCurrentServletResponse(), null,
				currentPageSize, this.sort, this.reverse, this.authorizedPageSize,
				this.pagerAllLimit, null, null, true);

		SortedSet<Data> sortedDataSet;
		List dataList = pageResult.getResultList();
		if (Util.notEmpty(dataList)) {
			HashMap<String, Object> parameters = Util.getHashMap("ScoreComparator.queryResultSet", Data.class);
			Comparator<? super Data> dataComparator = ComparatorManager.getComparator(Data.class, this.getSort(), this.isReverse(), parameters);
			// The TreeSet keeps only one of several items the comparator treats as equal. Without
			// a comparator it sorts by the natural ordering of Data.
			sortedDataSet = dataComparator != null ? new TreeSet<Data>(dataComparator) : new TreeSet<Data>();
			sortedDataSet.addAll(dataList);
		}
		else {
			sortedDataSet = Collections.emptySortedSet();
		}
		
		this.total = pageResult.getTotalSize();

		// Items before the start index are padded with null so that the pager offsets match
		Collection<Data> partialCollection = new ArrayList<Data>();
		
		// The page result holds only the requested page, so nulls fill the positions before start
		// and the handler's offsets land on real items. Example: start=40, total=95, 20 rows gives
		// 40 nulls then 20 items. Padding is capped at total, and is 0 while total is negative.
		int padding = Math.min(this.start, Math.max(this.total, 0));
		for (int i = 0; i < padding; i++) {
			partialCollection.add(null);
		}
		partialCollection.addAll(sortedDataSet);
		
		this.itemCollection = partialCollection;
		this.collection = true;
		
		// Dedicated Pager Handler to returned getTotal()
		pagerHandler.compute(total);
	}

	/**
	 * Sets an unsorted collection with default pager parameters.
	 * @param collection according to sort and reverse collection or not.
	 */
	public void setCollection(Collection collection) {
		setCollection(collection, false);
	}
	
	/**
	 * Sets a collection with a pager that displays a page of the collection and works with elements to return a total size of the collection. 
	 * @param collection is the collection containing all the data of any type that have to be displayed
	 * @param collectionIsSorted if true then data will not be sorted (again) and must be already sorted.
	 */
	@SuppressWarnings("unchecked")
	public void setCollection(Collection collection, boolean collectionIsSorted) {
		int currentPageSize = this.pageSize >= 0 ? this.pageSize : this.defaultPageSize;
		
		this.pagerHandler = new PagerHandler(
				this.j2eeRequest, this.channel.getCurrentServletResponse(), null,
				currentPageSize, this.sort, this.reverse, this.authorizedPageSize,
				this.pagerAllLimit, null, null, true);
		
		// A QueryResultSet sorts itself, and total comes from its result size.
		if (collection instanceof QueryResultSet) {
			QueryResultSet crs = (QueryResultSet) collection;
			this.itemCollection = crs.getAsSortedSet(this.getSort(), this.isReverse());
			this.total = crs.getResultSize();
		} 
		else if (Util.notEmpty(collection)) {
			// Only collections made entirely of Data, and not declared already sorted, are
			// re-sorted. Any other collection keeps its order.
			if (isDataCollection(collection) && !collectionIsSorted) {
				HashMap<String, Object> parameters = Util.getHashMap("ScoreComparator.queryResultSet", Data.class);
				Comparator<? super Data> dataComparator = ComparatorManager.getComparator(Data.class, this.getSort(), this.isReverse(), parameters);
				SortedSet<Data> sortedDataSet = dataComparator != null ? new TreeSet<Data>(dataComparator) : new TreeSet<Data>();
				sortedDataSet.addAll(collection);
				this.itemCollection = sortedDataSet;
				this.total = this.itemCollection.size();
			}
			else {
				this.itemCollection = collection;
				this.total = this.itemCollection.size();
			}
		}
		else {
			// A null or empty collection is stored as is.
			this.itemCollection = collection;
			this.total = Util.getSize(this.itemCollection);
		}
		
		this.collection = true;
		
		// Dedicated Pager Handler to returned getTotal()
		pagerHandler.compute(total);
	}

	/**
	 * @return the tag name for the collection.
	 */
	public String getCollectionTagName() {
		return collectionTagName;
	}

	/**
	 * Sets the tagName for the collection.
	 * @param collectionTagName defines the key of the collection
	 */
	public void setCollectionTagName(String collectionTagName) {
		this.collectionTagName = collectionTagName;
	}

	/**
	 * @return the collection's map.
	 */
	public Map<String, String> getCollectionTagAttributeMap() {
		return collectionTagAttributeMap;
	}
	
	/**
	 * Sets a map for the collection.
	 * @param collectionTagAttributeMap is the map mapped as (String key, String value).
	 */
	public void setCollectionTagAttributeMap(Map<String, String> collectionTagAttributeMap) {
		this.collectionTagAttributeMap = collectionTagAttributeMap;
	}
		
	/**
	 * @return the pattern for a set of collection's map entry as an XML Tag's attributes.
	 * @see PagerData#getCollectionTagAttributeMap()
	 */
	public String getCollectionTagAttributes() {
		if (Util.isEmpty(collectionTagAttributeMap)) {
			return "";
		}
		
		// Leading and trailing spaces let the result sit right after a tag name, so {id=3} gives `
		// id="3" `. Attribute order follows the map's iteration order.
		StringBuilder s = new StringBuilder(" ");
		for (Map.Entry<String, String> entry : collectionTagAttributeMap.entrySet()) {
			s.append(entry.getKey()).append("=\"").append(entry.getValue()).append("\" ");
		}
		
		return s.toString();
	}

	/**
	 * @return the itemTagName.
	 */
	public String getItemTagName() {
		return itemTagName;
	}
	
	/**
	 * Sets a tagName for the collection's results.
	 * @param itemTagName to be set.
	 */
	public void setItemTagName(String itemTagName) {
		this.itemTagName = itemTagName;
	}

	/**
	 * Iterates over the items of the current page of the collection.
	 * @see Iterable#iterator()
	 */
	@Override
	public Iterator iterator() {
		// Precondition: setCollection or setFromPageResult has been called, since both fields are
		// null before. Example: 60 items, start 40, page size 50 iterates indexes 40 to 60. The
		// end never falls below start. A start past the array end yields an empty iterator.
		Object [] array       = itemCollection.toArray();
		PagerHandler pgHandle = pagerHandler;
		try {
			int start2 = pgHandle.getStart();
			return IteratorUtils.unmodifiableIterator(IteratorUtils.arrayIterator(array, start2, Math.max(start2, Math.min(array.length, pgHandle.getStart() + pgHandle.getPageSize()))));
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			return IteratorUtils.emptyIterator();
		}
	} 

	/**
	 * @return the pager's data as XML string with tags for: start, page size total number of result and the pager all attribute.
	 */
	public String toXmlString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<pager");
		sb.append(" start=\"").append(getStart()).append('"');
		sb.append(" pagesize=\"").append(getPageSize()).append('"');
		// total is -1 until a collection or page result has been set.
		sb.append(" total=\"").append(getTotal()).append('"');
		sb.append(" pagerall=\"").append(isPagerAll()).append('"');
		sb.append(">");
		
		if (Util.notEmpty(authorizedPageSize)) {
			for (int i = 0; i < authorizedPageSize.length; i++) {
				sb.append(Util.surroundWithTag("" + authorizedPageSize[i], "authpsize"));
			}
		}
		
		sb.append("</pager>");
		
		return sb.toString();
	}
	
	/**
	 * @return the total attribute of the pager.
	 */
	public int getTotal() {
		return total;
	}
	
	/**
	 * @return true if the collection only contents Data instanceof objects.
	 */
	private boolean isDataCollection(Collection collection) {
		// Returns true for an empty collection. It is only called on non-empty ones.
		for (Object object : collection) {
			if (!(object instanceof Data)) {
				return false;
			}
		}
		return true;
	}

}
