/* The place of the toastr library, which the simple edition of a page-builder page links (JPortalDisplayHandler): no script of this site uses it, so it is empty. */
