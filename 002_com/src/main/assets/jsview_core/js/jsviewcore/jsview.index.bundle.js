/* The JS side of the core (JsViewCore 1022296): run by the JS engine, which stubs/native/v8.c stands in for. */
