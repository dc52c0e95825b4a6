package app.boundary

/** The program's folder is not there. */
class NoFolderException(message: String) : Exception(message)
