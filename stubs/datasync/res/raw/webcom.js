// Stand-in for the datasync client library (filled in with the datasync stand-in).
