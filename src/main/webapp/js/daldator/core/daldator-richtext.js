/* The wiki toolbar and the in-place edit of a rich-text field. */
