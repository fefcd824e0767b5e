// Android glue between WebcomJSEngine and the datasync client library.
