/* The loading animation of the simple edition of a page-builder page (JPortalDisplayHandler): no page shows one, so it is empty. */
