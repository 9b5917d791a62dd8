/*
 * Abstract resource with a path and a content stream, which a subclass supplies. getHash hashes
 * the stream's content through IoUtil.
 */
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public abstract class Source {

  @NotNull
  public abstract String getPath();

  public abstract InputStream getInputStream() throws IOException;

  /**
   * An IOException is wrapped in an unchecked RemotingException with code IO_EXCEPTION, so callers
   * need no checked handling.
   */
  public String getHash(){
    try {
      return IoUtil.getHashAndClose(getInputStream());
    }
    catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  @Override
  public String toString() {
    return "Source{" + " path='" + getPath() + '\'' + " }";
  }
}
