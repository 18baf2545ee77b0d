/*
 * Drives HTTP repositories from a child process so the test can check each printed line. Arguments
 * come in triples of URL, user and password. For each triple it opens the repository, sets
 * credentials unless the user is "-", and runs the jobs in JOBS order. It catches any Throwable
 * per job, so one failure still lets the later jobs run and print. The jobs share state: later
 * jobs see files that earlier ones wrote, moved or removed, and the static gone passes the deleted
 * resource from job 7 to job 8.
 */
package tridium.nre;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import tridium.nre.net.HttpConnection;
import tridium.nre.util.AuthorizationData;

/**
 * A main class for HttpRepositoryTest: for each "url user
 * password" triple ("-" for no user) it opens the station's
 * repository and does the jobs one by one, printing
 * "[n] job: result". Given "redirect" and two URLs, it follows
 * the first with credentials and reads /t.txt from the second.
 */
public class HttpRepositoryMain
{
  public static void main(String[] args) throws Exception
  {
    // In redirect mode, args[1] answers with a redirect and args[2] sends less body than it
    // promises. Each read is caught so that both failures print.
    if (args[0].equals("redirect"))
    {
      HttpConnection c = new HttpConnection(new URL(args[1]));
      c.setFollowRedirects(true);
      System.out.println("redirect: " + c.open("admin", "secret") + " " + c.getUrl());
      Repository cut = Nre.openRepository(new URL(args[2]));
      try { System.out.println("short: " + text(cut.getResourceAndContent("/t.txt").getInputStream())); }
      catch (Exception e) { System.out.println("short: failed " + e); }
      try { System.out.println("short stream: " + text(cut.getInputStream(cut.getResource("/t.txt")))); }
      catch (Exception e) { System.out.println("short stream: failed " + e); }
      return;
    }
    // i+2<args.length ignores an incomplete trailing triple. The printed index is i/3; for
    // example, the triple starting at args[3] prints as [1].
    for (int i=0; i+2<args.length; i+=3)
    {
      Repository repo = Nre.openRepository(new URL(args[i]));
      if (!args[i+1].equals("-"))
        repo.setAuthorizationDataSource(new AuthorizationData(args[i+1], args[i+2]));
      for (int job=0; job<JOBS.length; ++job)
      {
        String result;
        try { result = run(repo, job); }
        catch (Throwable e) { result = "failed " + e; }
        System.out.println("[" + i/3 + "] " + JOBS[job] + ": " + result);
      }
    }
  }

  /**
   * Indexed by the same numbers as the cases in run, and run in this order because later jobs
   * depend on earlier ones.
   */
  static final String[] JOBS =
  {
    "list", "read", "write chunked", "write length", "write over", "write refused", "reopen",
    "delete", "read deleted", "rename", "copy", "mkdir", "list again"
  };

  static Resource gone;

  /** Content written chunked: more than one 2048 byte chunk. */
  static final String BIG = "0123456789".repeat(500);

  /**
   * Cases 0 and 12 both list the root. Index 11, and any index not matched by a case, falls to
   * default and makes /newdir.
   */
  static String run(Repository repo, int job) throws Exception
  {
    switch (job)
    {
      case 0:
      case 12:
        Resource root = repo.getResource("/");
        Resource[] kids = repo.getDir(root);
        // The line starts with the root's status code, then each child as name/ for a directory or
        // name=length, for example "a.txt=5".
        StringBuffer s = new StringBuffer().append(root.getStatusCode());
        for (int k=0; k<kids.length; ++k)
          s.append(' ').append(kids[k].getName()).append(kids[k].isDir() ? "/" : "=" + kids[k].getLength());
        return s.toString();
      case 1:
        ResourceAndContent rc = repo.getResourceAndContent("/a.txt");
        InputStream in = repo.getInputStream(repo.getResource("/sub/c.txt"));
        // Prints the status, body and modification time of /a.txt, then the body of /sub/c.txt, or
        // null when getInputStream returns null.
        return rc.getResource().getStatusCode() + " " + text(rc.getInputStream()) + "@" +
          rc.getResource().getTime() + " " + (in == null ? null : text(in));
      case 2:
        OutputStream out = repo.getOutputStream(repo.getResource("/new.txt"));
        out.write(BIG.getBytes("ISO-8859-1"));
        out.close();
        return "ok";
      case 3:
        Repository boot = Nre.getBootRepository();
        // Copies the boot repository's mime.properties onto the station through the four-argument
        // copy.
        repo.copy(boot, boot.getResource("/nre/lib/mime.properties"), repo, repo.getResource("/mime.properties"));
        return "ok";
      case 4:
        OutputStream over = repo.getOutputStream(repo.getResource("/sub/c.txt"));
        over.write("SEA".getBytes("ISO-8859-1"));
        over.close();
        return "ok";
      case 5:
        // Writes under a directory that does not exist on the station; the outcome is printed by
        // the catch in main.
        repo.getOutputStream(repo.getResource("/nowhere/x.txt")).close();
        return "ok";
      case 6:
        Resource r = repo.getResource("/new.txt");
        return r.getStatusCode() + " " + r.getLength();
      case 7:
        gone = repo.getResource("/b.txt");
        repo.delete(gone);
        return "ok";
      case 8:
        // Reads the resource deleted by job 7, so it needs that job to have run earlier for the
        // same triple.
        return "" + repo.getInputStream(gone);
      case 9:
        repo.move(repo.getResource("/new.txt"), repo.getResource("/renamed.txt"));
        return "ok";
      case 10:
        repo.copy(repo, repo.getResource("/a.txt"), repo, repo.getResource("/sub/a-copy.txt"));
        return "ok";
      default:
        repo.createNewLibrary(repo, repo.getResource("/newdir"), null);
        return "ok";
    }
  }

  static String text(InputStream in) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Reads one byte at a time until end of stream; ISO-8859-1 then maps each byte to one char.
    for (int c = in.read(); c >= 0; c = in.read()) b.write(c);
    return b.toString("ISO-8859-1");
  }
}
