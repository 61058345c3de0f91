/*
 * Orders File objects by name, ignoring case, for PageBuilder's directory sort. The stored builder
 * reference plays no part in the comparison, and any non-File argument fails the cast.
 */
package com.callatix.browsemydroid;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator {
  final PageBuilder builder;

  FileNameComparator(PageBuilder pagebuilderArg) {
    this.builder = pagebuilderArg;
  }

  @Override
  public final int compare(Object paramObject1, Object paramObject2) {
    File localFajl1 = (File) paramObject1;
    File localFajl2 = (File) paramObject2;
    return localFajl1.getName().compareToIgnoreCase(localFajl2.getName());
  }
}
