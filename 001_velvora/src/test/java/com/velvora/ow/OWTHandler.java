package com.velvora.ow;

/** A business process named in a catalog row that is not an OSF handler: OWService uses com.velvora.osf.ow.OWTHandler. */
public class OWTHandler {
}
