/* The pop-up windows, the menu prompts and the other page helpers that the program's markup calls. */
