package com.velvora.osf.packer;

import com.velvora.osf.OSFContext;
import com.velvora.osf.OSFException;
import com.velvora.osf.OsfServiceMessage;

/**
 * Converts service messages to and from string payloads, reporting failures in either direction as
 * OSFException.
 */
public abstract interface StringPayloadPacker
{
  public abstract String pack(OsfServiceMessage<?> paramOsfServiceMessage, OSFContext paramOSFContext)
    throws OSFException;

  public abstract OsfServiceMessage<?> unpack(String paramString, OSFContext paramOSFContext)
    throws OSFException;
}
