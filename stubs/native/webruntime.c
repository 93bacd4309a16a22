/*
 * Stand-in for the web runtime's own library (libwebruntime.so). The real library is the web
 * runtime, a renderer, which this project does not rebuild. The service only loads it; the
 * runtime's calls live in the stand-in of libruntimecontrol.so (runtimecontrol.c).
 */
