// Placeholder file of the web runtime's tree, in a sub-folder.
