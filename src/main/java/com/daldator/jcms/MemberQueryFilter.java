package com.daldator.jcms;

import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.jcms.policy.PolicyFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link PolicyFilter} to override to extend some {@link MemberQueryHandler} functions.
 * <p>
 * It can be used to API's function like:
 * <ul>
 * <li>{@link MemberQueryHandler#getResultList()}
 * <li>{@link MemberQueryHandler#getResultSet()}
 * </ul>
 * <p>
 * See Methods comments for help.
 * <p>
 * <b>Warning:</b>It's important that the developer overrides methods according to the {@link MemberQueryHandler}
 * interface it wants to override. It could lead to bad result or exception.
 * <p>
 * <b>Warning:</b>Tests to detect which {@link MemberQueryHandler} type is used by the filter are necessary. Example:
 * <p>
 *
 * <pre>
 * public class MemberFilterImpl implements MemberQueryFilter {
 *
 *     &#64;Override
 *     public void filterMemberQueryHandler(MemberQueryHandler mqh, Map&lt;String, Object&gt; params) {
 *         if (mqh instanceof DBMemberQueryHandler || mqh instanceof AllMemberQueryHandler) {
 *             // Don't apply
 *             return;
 *         }
 *         // Apply fix/check on handler object
 *     }
 *
 *     &#64;Override
 *     public Set&lt;Member&gt; filterResultSet(MemberQueryHandler mqh, Set&lt;Member&gt; result,
 *             Map&lt;String, Object&gt; params) {
 *         if (mqh instanceof DBMemberQueryHandler || mqh instanceof AllMemberQueryHandler) {
 *             // Don't apply
 *             return result;
 *         }
 *         // filter or transform result (if needed)
 *         return result;
 *     }
 * }
 *
 * </pre>
 *
 * <b>Note:</b> None of the implemented method should have collateral effect (side-effects, mutating collections or members passed
 * as parameters etc). It should be written in such a way that no other filter can have impacting results on the main
 * query.
 * <p>
 *
 */
public interface MemberQueryFilter extends PolicyFilter {

    /**
     * Enable to introspect each {@link MemberQueryHandler#MemberQueryHandler()} <b>object instanciation</b>.
     * <p>
     * You can override it to change/check some fields of the {@link MemberQueryHandler}.
     * <p>
     * Expected behaviors:
     * <ul>
     * <li><b> MUST</b> avoid to raise exception other than {@link GeneralException}
     * <li><b> MUST</b> not have any side-effects
     * <li><b> MUST</b> not keep a reference to impacted {@link MemberQueryHandler} (the one passed in parameters)
     * <li><b> MUST</b> avoid heavy processing
     * <li><b> SHOULD</b> avoid using/calling external sources (such as internal or external db, remote or static file,
     * configuration file etc..)
     * <li><b> MAY</b> add some debug/trace log statement(s)
     * </ul>
     *
     * @param mqh
     *            , {@link MemberQueryHandler} object in fly of creation
     * @param params
     *            Map of args passed to the {@link MemberQueryHandler#MemberQueryHandler()}
     */
    void filterMemberQueryHandler(MemberQueryHandler mqh, Map<String, Object> params);

    /**
     * Filter {@link MemberQueryHandler#getResultSet()}.
     * <p>
     * It allows to introspect the result just before sending it to the caller (jsp file, another policy filter etc...).
     * <p>
     * Expected behaviors:
     * <ul>
     * <li><b> MUST</b> avoid to raise exception other than {@link GeneralException}
     * <li><b> MUST</b> not have any side-effects
     * <li><b> MUST</b> not keep a reference to impacted {@link MemberQueryHandler} (the one passed in parameters)
     * <li><b> SHOULD</b> avoid mutable ops or element on <code>result</code>, or be sure to create a copy of it.
     * <li><b> MAY</b> return <code>result</code> if no transformation wants to be done.
     * <li><b> MAY</b> add some debug/trace log statement(s)
     * </ul>
     *
     * @param mqh
     *            {@link MemberQueryHandler} on which {@link MemberQueryHandler#getResultSet()} is called
     * @param result
     *            initial result of the {@link MemberQueryHandler#getResultSet()} method.
     * @param params
     *            Map of args passed to the {@link MemberQueryHandler#MemberQueryHandler()}
     * @return a never null Set of {@link Member} that will be the new return of {@link MemberQueryHandler#getResultSet()}
     */
    Set<Member> filterResultSet(MemberQueryHandler mqh, Set<Member> result, Map<String, Object> params);

    /**
     * Enable to introspect each {@link DBMemberQueryHandler#DBMemberQueryHandler()} <b>object instanciation</b>.
     * <p>
     * Call to this method is equivalent to {@link #filterMemberQueryHandler(MemberQueryHandler, Map)} but specialized for
     * {@link DBMemberQueryHandler}.
     *
     * @see #filterMemberQueryHandler(MemberQueryHandler, Map)
     * @param mqh
     *            , {@link DBMemberQueryHandler} object in fly of creation
     * @param params
     *            Map of args passed to the {@link DBMemberQueryHandler#DBMemberQueryHandler()}
     */
    void filterMemberQueryHandler(DBMemberQueryHandler mqh, Map<String, Object> params);

    /**
     * Filter the {@link PageResult} of a {@link DBMemberQueryHandler}.
     * <p>
     * Call to this method is equivalent to {@link #filterResultSet(MemberQueryHandler, Set, Map)} but specialized for
     * {@link DBMemberQueryHandler}.
     *
     * @see #filterResultSet(MemberQueryHandler, Set, Map)
     * @param mqh
     *            {@link DBMemberQueryHandler} whose result is filtered
     * @param result
     *            initial {@link PageResult} of the {@link DBMemberQueryHandler}.
     * @param params
     *            Map of args passed to the {@link DBMemberQueryHandler#DBMemberQueryHandler()}
     * @return the {@link PageResult} of {@link DBMember} that will replace <code>result</code>
     */
    PageResult<DBMember> filterPageResult(DBMemberQueryHandler mqh, PageResult<DBMember> result,
            Map<String, Object> params);

    /**
     * Filter {@link DBMemberQueryHandler#getResultList()}.
     * <p>
     * It allows to introspect the result just before sending it to the caller (jsp file, another policy filter etc...).
     * <p>
     * Expected behavior and details:
     * <ul>
     * <li>Type of <code>result</code> can be a instance of {@link PageResult} so we advise to copy it e.g:
     *
     * <pre>
     * <code>
     *     &#64;Override
     *     public List&lt;String&gt; filterResultList(DBMemberQueryHandler mqh, List&lt;String&gt; result, Map&lt;String, Object&gt; params) {
     *         if (result instanceof PageResult) {
     *             return List.copyOf(result);
     *         } else {
     *             return result;
     *         }
     *     }
     * </code>
     * </pre>
     *
     * @see #filterPageResult(DBMemberQueryHandler, PageResult, Map)
     * @param mqh
     *            {@link DBMemberQueryHandler} on which {@link DBMemberQueryHandler#getResultList()} is called
     * @param result
     *            initial result of the {@link DBMemberQueryHandler#getResultList()} method.
     * @param params
     *            Map of args passed to the {@link DBMemberQueryHandler#DBMemberQueryHandler()}
     * @return the List of ids that will be the new return of {@link DBMemberQueryHandler#getResultList()}
     */
    List<String> filterResultList(DBMemberQueryHandler mqh, List<String> result, Map<String, Object> params);

    /**
     * Enable to introspect each {@link AllMemberQueryHandler#AllMemberQueryHandler()} <b>object instanciation</b>.
     * <p>
     * Call to this method is equivalent to {@link #filterMemberQueryHandler(MemberQueryHandler, Map)} but specialized for
     * {@link AllMemberQueryHandler}.
     *
     * @see #filterMemberQueryHandler(MemberQueryHandler, Map)
     * @param mqh
     *            , {@link AllMemberQueryHandler} object in fly of creation
     * @param params
     *            Map of args passed to the {@link AllMemberQueryHandler#AllMemberQueryHandler()}
     */
    void filterMemberQueryHandler(AllMemberQueryHandler mqh, Map<String, Object> params);

    // No filterResultSet method exists for AllMemberQueryHandler

    /**
     * Filter the {@link PageResult} of an {@link AllMemberQueryHandler}.
     * <p>
     * Call to this method is equivalent to {@link #filterResultSet(MemberQueryHandler, Set, Map)} but specialized for
     * {@link AllMemberQueryHandler}.
     *
     * @see #filterResultSet(MemberQueryHandler, Set, Map)
     * @param mqh
     *            {@link AllMemberQueryHandler} whose result is filtered
     * @param result
     *            initial {@link PageResult} of the {@link AllMemberQueryHandler}.
     * @param params
     *            Map of args passed to the {@link AllMemberQueryHandler#AllMemberQueryHandler()}
     * @return the {@link PageResult} of {@link Member} that will replace <code>result</code>
     */
    PageResult<Member> filterPageResult(AllMemberQueryHandler mqh, PageResult<Member> result,
            Map<String, Object> params);

    /**
     * Filter {@link AllMemberQueryHandler#getResultList()}.
     * <p>
     * It allows to introspect the result just before sending it to the caller (jsp file, another policy filter etc...).
     * <p>
     * Expected behavior and details:
     * <ul>
     * <li>Type of <code>result</code> can be a instance of {@link PageResult} so we advise to copy it e.g:
     *
     * <pre>
     * <code>
     *     &#64;Override
     *     public List&lt;String&gt; filterResultList(AllMemberQueryHandler mqh, List&lt;String&gt; result, Map&lt;String, Object&gt; params) {
     *         if (result instanceof PageResult) {
     *             return List.copyOf(result);
     *         } else {
     *             return result;
     *         }
     *     }
     * </code>
     * </pre>
     *
     * @see #filterPageResult(AllMemberQueryHandler, PageResult, Map)
     * @param mqh
     *            {@link AllMemberQueryHandler} on which {@link AllMemberQueryHandler#getResultList()} is called
     * @param result
     *            initial result of the {@link AllMemberQueryHandler#getResultList()} method.
     * @param params
     *            Map of args passed to the {@link AllMemberQueryHandler#AllMemberQueryHandler()}
     * @return the List of ids that will be the new return of {@link AllMemberQueryHandler#getResultList()}
     */
    List<String> filterResultList(AllMemberQueryHandler mqh, List<String> result, Map<String, Object> params);

}
