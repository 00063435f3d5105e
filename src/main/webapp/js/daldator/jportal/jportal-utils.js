/* The helpers of the page-builder display (JPortalDisplayHandler.addFrontEndDependencies): no script of this site needs one, so it is empty. */
