package com.daldator.jcms.taglib.application;

import com.daldator.jcms.taglib.IncludeTag;

/**
 * @jcms.tag
 *  name="abstract_application"
 *  abstract="true"
 *  description="Application base tag."
 *  body-content="JSP"
 * 
 *  @jcms.tag.attribute
 *                     name="resource"
 *                     type="String"
 *                     rtexprvalue="false"
 *                     description="Path to the resource (JSP) used by the tag."
 *                     required="true"
 *                     
 *  @jcms.tag.attribute
 *                     name="id"
 *                     type="String"
 *                     rtexprvalue="false"
 *                     description="Debug id to know which section does have an issue"
 * 
 *  @jcms.tag.attribute
 *                     name="enable"
 *                     type="boolean"
 *                     rtexprvalue="false"
 *                     description="To enable the tag or not."
 *                     default="true"
 *  
 *  @jcms.tag.fragment
 *                     name="preBody"
 *                     description="fragment before body of tag"
 *  
 *  @jcms.tag.fragment
 *                     name="postBody"
 *                     description="fragment after body of tag"
 * 
 */

public abstract class AbstractApplicationTag extends IncludeTag { }
