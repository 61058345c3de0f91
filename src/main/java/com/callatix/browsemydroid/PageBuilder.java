/*
 * Builds the text the file server sends: an HTTP header, a page head with scripts and navigation
 * links, table rows listing one directory, and a closing part. A page is built by calling
 * httpHeader, navigationHead, directoryListing and accessFormHtml in that order. navigationHead
 * opens the containers and the table, and accessFormHtml closes them. Levels are 0 denied, 1
 * read-only and 2 read-write. navigationHead overwrites the parentPath field on every call, so
 * that field always belongs to the last page begun. File names and paths placed in the markup pass
 * through escapeHtml.
 */
package com.callatix.browsemydroid;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public final class PageBuilder {
  /**
   * Parent of the last path given to navigationHead, used by the up link; it starts as "/".
   */
  public String parentPath = "/";
  private FileNameComparator fileComparator = new FileNameComparator(this);

  // classes that generate dynamic html for basic and advanced servers
  /**
   * Generates the http header
   */
  public static String httpHeader() {

    // The blank line made by the final "\r\n\r\n" separates the header from the body. With
    // "Connection: close" and no Content-Length, the client takes the body as ending when the
    // connection closes.
    StringBuilder returnani = new StringBuilder(100);

    returnani.append("HTTP/1.1 200 OK\r\n");

    returnani.append("Server: CallatixServer 1.0\r\n");

    returnani.append("Content-Type: text/html; charset=UTF-8\r\n");

    returnani.append("Date: " + new Date() + "\r\n");

    returnani.append("Connection: close\r\n\r\n");
    return returnani.toString();
  }

  /**
   * Only level 2 closes the listing table and adds a second container with the upload form. That
   * form posts multipart data to /upload and has a button that calls novifolder(). Every level
   * then gets the closing tags and the power image. The form's onSubmit calls provjeriPrazno,
   * which is defined by navigationHead, so both must be in the same page.
   */
  public static String accessFormHtml(int dozvola) {
    String uApload = "";

    if (dozvola == 2) { // ako je read-write, generira upload forma za fajlove
      uApload = "</table></div><div id='kontejner2'><table id='rwupload'><tr><th><form   target='_blank' action='/upload'enctype='multipart/form-data' method='post' id='forma' name = 'forma' onSubmit='return provjeriPrazno();'><input type='file' name='fajll' id = 'fajll' size='chars' color='white'></p><input type='submit' value='Upload'><input type='button' value = 'Make new folder' id='napravifolder' onclick='return novifolder();'> </form> </th></tr>";
    }
    uApload += "</table></div></div><img src='power.png'id='power' name ='power'/></body></html>";
    return uApload;
  }

  /**
   * Escapes text for use inside html text and quoted attributes.
   */
  static String escapeHtml(String text) {
    // Null becomes the text "null", as string concatenation would print it.
    if (text == null) {
      return "null";
    }
    // "&" is replaced first so the entities added by the later replacements are not escaped again.
    // For example, "a<b" becomes "a&lt;b".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Escapes text for a double-quoted script string inside an html attribute: the attribute is
   * decoded before the script runs, so the quote needs the script's escape too.
   */
  static String escapeScriptString(String text) {
    // Backslashes are doubled before quotes are escaped, so the added backslashes stay single. For
    // the name say "hi", this gives say \"hi\", and the HTML step then turns each quote into
    // &quot;. The browser decodes those back to \" inside the script string.
    return escapeHtml(text.replace("\\", "\\\\").replace("\"", "\\\""));
  }

  /**
   * generates a redirection page.
   */
  public static String redirectPage(String to) {
    // The page refreshes after one second to the escaped target; escapeHtml turns both kinds of
    // quote into entities, so the double-quoted content attribute stays closed.
    String rootA = "<html><head><meta http-equiv='refresh' content=\"1; url="
        + escapeHtml(to) + "\"></head><body></body></html>";
    return rootA;
  }

  /**
   * Generates the upper part of the resulting page dynamically. Also generates
   * the navigation links dynamically. Additionaly it includes some JavaScript
   * for deleting, making a new folder and checking if a file has been selected
   */
  public final String navigationHead(String currentPath, int permission) {
    // A null path throws inside this try and also ends with "/".
    try {
      // Parent is the path up to "/" plus its last segment: "/sdcard/DCIM" gives "/sdcard", and a
      // top-level folder gives "/". "/" splits to an empty array, so indexing throws and the catch
      // sets "/".
      String[] splitCurrentPath = currentPath.split("/");
      // Searching for "/" plus the last segment finds its final occurrence, and Math.max keeps at
      // least the leading "/". For example, "/sdcard/" splits to ["", "sdcard"] and gives "/".
      parentPath = currentPath.substring(0, Math.max(1, currentPath.lastIndexOf("/"
          + splitCurrentPath[splitCurrentPath.length - 1])));

    } catch (Exception e) {
      parentPath = "/";
    }

    // konfirmacija backs the delete links made by directoryListing. novifolder prompts for a name
    // and, when it is non-empty, link navigates to /novifolder/ plus that name. provjeriPrazno
    // returns true only when a file is chosen, which blocks an empty upload.
    String jscript = "<script>function konfirmacija(fajl) {   var agree = confirm('Are you sure you want to  delete \"'+fajl+'\"');if(agree) {  return true;   }  else   {   return false; }\t}</script>"
        + "<script>function novifolder() {   var ime=window.prompt(\"Name for the new folder?\",'');  if(ime!=null && ime!=''){link(ime);};return true;\t}</script>"
        + "<script>function link(imefajla) {    document.location.href = '/novifolder/'+imefajla;}</script>"
        + "<script>function provjeriPrazno(){var x=document.forms['forma']['fajll'].value;if (x==null || x=='')  {alert('No file chosen!!!')}else {return true;};return false; }</script>";
    // The Home and up links appear only when permission is above 0. The table 'tabla' is left open
    // for the rows from directoryListing.
    String extendedHead = "<html><head><link rel='stylesheet' type='text/css' href='callatixStyle.css'>"
        + jscript
        + "</head><body name = 'body' id = 'body' ><div id='navigatorkontejner'><div id='kontejner1'>"
        + ((permission > 0) ? "<table id='navigator'><tr><td><a href='/' align='right' id='root'>Home</a></td></tr><tr><td><a id='root' href ='"
            + escapeHtml(parentPath)
            + "'>&#x25B2;</a></td></tr></table>"
            : "") + "<table id = 'tabla' name='tabla'  >";

    return extendedHead;
  }

  /*
   * Generates the content part of the resulting page dynamicaly. Check
   * isImageFile and isVideoFile methods for details about the accepted video
   * and image formats.
   */
  public final String directoryListing(String adresa, int dozvola,
      boolean miniSlike) {
    StringBuilder folderi = new StringBuilder(200);
    StringBuilder fajlovi = new StringBuilder(200);

    File dir = new File(adresa);
    String empty = "";
    // Level 0 gets only the denial message, and a missing path gets an error message. An existing
    // path that is not a directory falls through and returns "".
    if (dozvola == 0) {
      empty = "<font color = 'white'>You are not allowed to access this page!</font>";
    } else {
      if (!dir.exists()) {
        empty = "path does not exist!!" + escapeHtml(adresa);

      } else {
        if (dir.isDirectory()) {
          File[] items = dir.listFiles();
          // A folder that cannot be read lists as empty.
          if (items == null) {
            items = new File[0];
          }
          // Sorting before the split keeps folders and files each in case-insensitive name order;
          // all folders are emitted before any file.
          Arrays.sort(items, fileComparator);
          for (File item : items) {
            if (item.isDirectory()) {
              folderi.append(item.getAbsolutePath() + ",,,");
            } else {
              fajlovi.append(item.getAbsolutePath() + ",,,");
            }

          }
          String[] fajloviArray = fajlovi.toString().split(",,,");
          // With no folders, "" splits to [""], and the empty-name check below skips that entry.
          String[] folderiArray = folderi.toString().split(",,,");

          StringBuilder sb = new StringBuilder(200);

          sb.append("<tr><th><font color ='white'>Current path: " + escapeHtml(adresa)
              + "</font></th><th></th>");
          // The third column heading appears only at level 2, matching the delete cells added to
          // each row.
          if (dozvola == 2) {
            sb.append("<th><font color ='white'>RW access</font></th>");
          }
          sb.append("</tr>");
          sb.append("<tr><th><font color ='red'>Name</font></th><th><font color ='red'>Size</font></th>");

          for (String s0 : folderiArray) {
            File f0 = new File(s0);

            // Names starting with "." are hidden. A folder's size column shows "..".
            if (!(f0.getName().startsWith(".") || f0.getName().equals(""))) {

              sb.append("<tr><td id='folder' name ='folder'><a href = '" + escapeHtml(s0)
                  + "'>" + escapeHtml(f0.getName()) + "</a></td>"
                  + "<td id='folder' name ='folder' align='right'>" + ".."
                  + "</td>");
              if (dozvola == 2) {
                sb.append("<td id='folder' name ='folder'><a href='/obrisifajl"
                    + escapeHtml(s0)
                    + "' id='brisanje' name='brisanje' onclick='return konfirmacija(\""
                    + escapeScriptString(f0.getName()) + "\");'>delete</a></td>");
              }
              sb.append("</tr>");
            }
          }
          for (String s1 : fajloviArray) {
            File f1 = new File(s1);
            double bytes = f1.length();
            // The size in MB is rounded to two decimals: 1,000,000 bytes is about 0.9537, times
            // 100 rounds to 95, which gives 0.95.
            Double velicinaMB = Math.round(((bytes / (1024 * 1024)) * 100.0)) / 100.0;
            if (!(f1.getName().startsWith(".") || f1.getName().equals(""))) {
              // Removing "--mini" before the type check lets thumbnail files count as images or
              // videos too. A matching row shows an img whose src is the file path plus "--mini".
              if ((miniSlike == true)
                  && ((BrowseServer.isImageFile(f1.getName().replace(
                      "--mini", "")) || (BrowseServer.isVideoFile(f1.getName()
                      .replace("--mini", "")))))) {
                try {
                  String s2 = "<tr><td id='fajl' name ='fajl'><a href = '"
                      + escapeHtml(f1.getAbsolutePath())
                      + "'><img src='"
                      + escapeHtml(f1.getAbsolutePath())
                      + "--mini' id='slikaLink' name ='slikaLink'><div id='imeSlike' name='imeSlike'>"
                      + escapeHtml(f1.getName())
                      + "</div></a></td>"
                      + "<td id='fajl' name ='fajl' align='right'>"
                      + velicinaMB.toString() + " MB</td>";
                  sb.append(s2);
                } catch (Exception e) {
                }
              } else {
                sb.append("<tr><td id='fajl' name ='fajl'><a href = '"
                    + escapeHtml(f1.getAbsolutePath()) + "'>" + escapeHtml(f1.getName())
                    + "</a></td><td id='fajl' name ='fajl' align='right'>"
                    + velicinaMB.toString() + " MB</td>");
              }
              if (dozvola == 2) {
                // The delete link is /obrisifajl followed by the absolute path. Its confirmation
                // passes the name through escapeScriptString, because the name sits in a script
                // string inside an attribute.
                sb.append("<td id='fajl' name ='fajl'><a href='/obrisifajl"
                    + escapeHtml(f1.getAbsolutePath())
                    + "' id='brisanje' name='brisanje' onclick='return konfirmacija(\""
                    + escapeScriptString(f1.getName()) + "\");'>delete</a></td>");
              }
              sb.append("</tr>");
            }
          }
          // The rows are returned without closing the table; accessFormHtml closes it.
          return sb.toString();
        }
      }
    }
    return empty;
  }

}
