/* The tree helpers (workspaces, groups, portal) that the program's markup calls. */
