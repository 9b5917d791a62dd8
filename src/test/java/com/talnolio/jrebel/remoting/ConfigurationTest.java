package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConfigurationTest {

  private static Configuration configuration() {
    Configuration conf = new Configuration();
    conf.setClassPaths(Arrays.asList(
        new Dir("/classes", "/work/classes", null),
        new Dir("/generated", "/work/generated", "com/**/*.class")));
    conf.setWebPaths(Collections.singletonList(
        new Link("/static/", Collections.singletonList(new Dir("/web", "/work/web", null)))));
    return conf;
  }

  private static RebelFile rebelFile(String path) {
    return configuration().getRebelFile(new FileSource(path, new File(path)));
  }

  @Test
  public void sourcesAreMappedToRemotePathsOfTheirDirectory() {
    RebelFile cls = rebelFile("/classes/com/shop/Cart.class");
    assertEquals(ResType.classpath, cls.getResType());
    assertEquals("com/shop/Cart.class", cls.getRemotePath());

    // Works without a leading slash because Dir.matchPath strips leading slashes from both the
    // path and the directory.
    assertEquals("com/shop/gen/Id.class", rebelFile("generated/com/shop/gen/Id.class").getRemotePath());
    // "META-INF/Id.txt" fails the pattern already at its first segment, and "com/shop/Id.java"
    // fails at "*.class", so neither file is mapped.
    assertNull(rebelFile("/generated/META-INF/Id.txt"));
    assertNull(rebelFile("/generated/com/shop/Id.java"));

    RebelFile web = rebelFile("/web/css/site.css");
    assertEquals(ResType.web, web.getResType());
    assertEquals("static/css/site.css", web.getRemotePath());
    // The web directory has no pattern, yet the test expects files under WEB-INF not to be mapped.
    assertNull(rebelFile("/web/WEB-INF/lib/shop.jar"));

    // A file outside every configured directory gives null rather than a resource.
    assertNull(rebelFile("/elsewhere/Cart.class"));
  }

  @Test
  public void onlyFilesUnderTheConfiguredPatternsAndTargetsAreManaged() {
    Configuration conf = new Configuration();
    conf.setClassPaths(Collections.singletonList(new Dir("/classes", "/work/classes", "com/**")));
    conf.setWebPaths(Collections.singletonList(
        new Link("/static/", Collections.singletonList(new Dir("/web", "/work/web", null)))));

    assertTrue(conf.isManagedResource("com/shop/Cart.class", ResType.classpath));
    assertFalse(conf.isManagedResource("META-INF/MANIFEST.MF", ResType.classpath));
    assertTrue(conf.isManagedResource("static/index.html", ResType.web));
    assertFalse(conf.isManagedResource("admin/index.html", ResType.web));
  }
}
