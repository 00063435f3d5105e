/* The form field helpers that the program's widgets and choosers call. */
