/*
 * Holds one schema migration marker, a scope plus a dotted version string, and orders markers by
 * scope and then by numeric version parts. Each time the version is set, through the constructor
 * or setVersion, the string is parsed into major, minor and fix numbers. These numbers are
 * transient, so only scope, version and rowId carry the state. SchemaUpdater keeps instances in
 * TreeSets, which apply versions from lowest to highest within a scope.
 */
package com.daldator.jcms.db;

import com.daldator.util.Util;

import org.apache.log4j.Logger;

public class SchemaVersion implements DBData, Comparable<SchemaVersion> {

   //-------------------------------------------------
   //                   Variables
   //-------------------------------------------------
   
   private static final Logger logger = Logger.getLogger(SchemaVersion.class);

   private static final long serialVersionUID = -9199909428028490666L;
   
   //-------------------------------------------------
   //                   Members
   //-------------------------------------------------

   private long rowId;
   
   /**
    * scope can help to identify 2 types of migrations SQL directory from
    * - Our core jcms/jws code
    * - or from plugins
    */
   private String scope; 

   private String version;

   /**
    * Derived from version by decodeVersion. These parts stay 0 until a version is set.
    */
   private transient int majorVersion = 0;

   private transient int minorVersion = 0;

   private transient int fixVersion = 0;

   
   //-------------------------------------------------
   //                    Constructor
   //-------------------------------------------------

   public SchemaVersion(String scope, String version) {
      this.scope = scope;
      // Goes through setVersion so the numeric parts get parsed, for example "2.10.3" gives 2, 10
      // and 3.
      setVersion(version);
   }
   
   public SchemaVersion() {
      
   }
   
   //-------------------------------------------------
   //                     Getter/Setter
   //-------------------------------------------------
   
   public String getScope() {
      return scope;
   }

   public void setScope(String scope) {
      this.scope = scope;
   }

   public String getVersion() {
      return this.version;
   }
   
   public void setVersion(String version) {
      this.version = version;
      decodeVersion(version);
   }

   @Override
   public void setRowId(Long rowId) {
      this.rowId = rowId;
   }

   @Override
   public Long getRowId() {
      return rowId;
   }

   
   //-------------------------------------------------
   //                     Methods
   //-------------------------------------------------

   /**
    * Compare following elements :
    * - scope (compared from the other element's scope)
    * - version major version
    * - version minor version
    * - version fix version
    * 
    *  Returns 0 if both elements are equal.
    */
   @Override
   public int compareTo(SchemaVersion o) {
      if(this == o) {
         return 0;
      }
      if(o == null) {
         return 1;
      }
      
      // compare scope
      if(o.scope == null) {
         // A null scope sorts before any non-null scope, and two null scopes fall through to the
         // version comparison.
         if(this.scope != null) {
            return 1;
         }
      } else {
         if(this.scope == null) {
            return -1;
         }
         // The operands are swapped, so scopes sort in descending order: this "a" against o "b"
         // gives "b".compareTo("a"), which is positive, so "a" sorts after "b".
         int scopeCmp = o.scope.compareTo(this.scope);
         if(scopeCmp != 0) {
            return scopeCmp;
         }
      }
      
      // compare major version first
      int majorCmp = this.majorVersion - o.majorVersion;
      if(majorCmp != 0) {
         return majorCmp;
      }
      
      // compare minor version
      int minorCmp = this.minorVersion - o.minorVersion;
      if(minorCmp != 0) {
         return minorCmp;
      }

      // compare fix version
      int fixCmp = this.fixVersion - o.fixVersion;
      if(fixCmp != 0) {
         return fixCmp;
      }

      return 0;
   }

   
   @Override
   public String toString() {
      return "SchemaVersion [rowId=" + rowId + ", scope=" + scope + ", version=" + version + "]";
   }

   //-------------------------------------------------
   //            Private and static method
   //-------------------------------------------------

   private void decodeVersion(String version) {
      // A null or empty version compares as 0.0.0.
      if (Util.isEmpty(version)) {
         majorVersion = 0;
         minorVersion = 0;
         fixVersion = 0;
         return;
      }
      try {
         // A missing part defaults to 0, so "2.1" becomes 2.1.0. A non-numeric part such as "2.x"
         // throws, and all three parts are reset to 0 rather than left half-parsed.
         String[] ver = version.split("\\.");
         majorVersion = getParts(ver, 0);
         minorVersion = getParts(ver, 1);
         fixVersion = getParts(ver, 2);
      } catch (NumberFormatException ex) {
         logger.warn(String.format("Cannot parse string version '%s' : %s", version, ex.getMessage()));
         majorVersion = 0;
         minorVersion = 0;
         fixVersion = 0;
      }
   }

   private static int getParts(String[] vers, int i) {
      if (i < vers.length) {
         return Integer.parseInt(vers[i]);
      }
      return 0;
   }
}
