/*
 * Collects resolve-time failures as ErrorReport entries held in the shared ZeroContext, then logs
 * them all in one summary at the end. Each module-scoped method reads the module id stored under
 * CURRENT_MODULE and finds that module's list in the MODULES map. It appends a new report only
 * when the report is not already in the list. A call is silently dropped when the current module,
 * the map or the list is missing, or when the URL matches the filter pattern. reportListError
 * writes to the separate LIST_ERRORS list instead. None of these methods create the context
 * entries, so other code must set them up before reports arrive; reportErrors reads both sources
 * back.
 */
package zero.cli.tasks.repo.management;

import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.cli.tasks.Messages;
import zero.core.logging.LogHelper;

/**
 * Class that collects error reports during the resolve process and logs them at the end.
 */
public class Report {

        private static final String CLASS_NAME = Report.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
   
        /**
         * Context key for a map from module id string to that module's list of ErrorReport;
         * reports are appended only to lists already present in this map.
         */
        public static final String MODULES = "modules";
        /**
         * Context key whose value's string form names the module being resolved; every
         * module-scoped method drops its report when this is unset.
         */
        public static final String CURRENT_MODULE ="current_module";
        public static final String CURRENT_MODULE_GROUP ="current_module_group";
        /**
         * Context key for a List of ErrorReport not tied to any module; only reportListError fills
         * it.
         */
        public static final String LIST_ERRORS ="list_errors";
        private static final String FILTERED_URLS = "https?://.*(/ivy-.*\\.xml|-\\[.*)";
	
	/**
	 * This is the main method that reports all errors/warnings
		 */
	@SuppressWarnings("unchecked")
	/**
	 * Report errors, returns if there are any error to report
	 * @return true if any error reports were found
	 */
	public static boolean reportErrors() 
	{
             // Logs every stored report at its own level and collects its type: first the module
             // lists, in the map's key order, then the LIST_ERRORS list.
             String sourceMethod = "reportErrors";
             Object modules = ZeroContext.getContext().get(MODULES);             
             List<ErrorReport.Type> types = new ArrayList<ErrorReport.Type>();
             boolean reportHadErrors = false;
             if(modules !=null && modules instanceof Map)
             {
                 Set _modules = ((Map)modules).keySet();
                 for(Object _module: _modules)
                 {
                     String module = _module.toString();
                     // The Dependency parsed from the module id is used only for the org name in
                     // the cantFindModule warning.
                     Dependency dep  = new Dependency(module);
                     Object _errorReports = ((Map)modules).get(module);
                     if(_errorReports!=null && _errorReports instanceof List)
                     {

                            List<ErrorReport> errorReports=(List<ErrorReport>)_errorReports;
                            if(errorReports.size() >0)
                            {
                                for(ErrorReport errorReport : errorReports)
                                {
                                    types.add(errorReport.getType());
                                    LogHelper.log(log,errorReport.getLevel(),CLASS_NAME,sourceMethod,errorReport.getMessage());
                                }
                                // Logged once per module, after that module's own reports, and
                                // only when its list is non-empty; empty lists produce no output.
                                LogHelper.log(log,Level.WARNING,CLASS_NAME,sourceMethod,Messages.getString("cantFindModule",dep.getOrgName()));
                                // Only module reports set this flag, so when only list errors
                                // exist the closing summary warning is skipped even though the
                                // method still returns true.
                                reportHadErrors = true;
                            }
                     }
                }
           }
           // List errors are logged the same way but add no per-module warning and leave
           // reportHadErrors unchanged.
           Object listErrors = ZeroContext.getContext().get(LIST_ERRORS);             
           if(listErrors !=null && listErrors instanceof List)
           {
                     List<ErrorReport> errorReports=(List<ErrorReport>)listErrors;
                     if(errorReports.size() >0)
                     {
                          for(ErrorReport errorReport : errorReports)
                          {

                              types.add(errorReport.getType());
                              LogHelper.log(log,errorReport.getLevel(),CLASS_NAME,sourceMethod,errorReport.getMessage());
                          }                                  
                     }
           }
            
         // Each hint is logged at most once per type, however many reports share that type, and
         // only after all individual messages; for example, three timeout reports yield one
         // configureTimeout warning.
         if(types.contains(ErrorReport.Type.filtered))
         {
             LogHelper.log(log,Level.WARNING,CLASS_NAME,sourceMethod,Messages.getString("Resolver.mightWantUpdate"));
         }
         if(types.contains(ErrorReport.Type.timeout))
         {
             LogHelper.log(log,Level.WARNING,CLASS_NAME,sourceMethod,Messages.getString("Resolver.configureTimeout"));
         }
         if(types.contains(ErrorReport.Type.unknown_host))
         {
             LogHelper.log(log,Level.WARNING,CLASS_NAME,sourceMethod,Messages.getString("configureProxy"));
         }
         if(types.contains(ErrorReport.Type.mg_mismatch))
         {
             LogHelper.log(log,Level.WARNING,CLASS_NAME,sourceMethod,Messages.getString("Resolver.checkPeerModuleGroups"));
         }

         if(reportHadErrors)
         {
            LogHelper.log(log,Level.WARNING,CLASS_NAME,sourceMethod,Messages.getString("Zero.reportHadErrors"));
         }
         // True when at least one report was logged from either source; for example, one empty
         // module list plus one list error returns true.
         return (types.isEmpty() == false);
	}
        
        @SuppressWarnings("unchecked")
        /**
         * Records the distinct rejected revisions found for the current module.
         */
        public static void reportRejectedModules(Level level,List<String> revisions)
        {
            // The module-scoped methods all begin this way: no current module, no MODULES map, or
            // no list for the module means the report is silently dropped.
            Object value = ZeroContext.getContext().get(CURRENT_MODULE);
            String current_module=null;
            if(value!=null)
            {
                current_module=value.toString();
            }
            if(current_module !=null)
            {
                 value = ZeroContext.getContext().get(MODULES);
                 if(value !=null && value instanceof Map)
                 {
                      Map<String,List<ErrorReport>> moduleErrors=(Map<String,List<ErrorReport>>)value;
                      List<ErrorReport> errorReports = moduleErrors.get(current_module);
                      if(errorReports !=null)
                      {
                          // Keeps the first occurrence of each revision in input order; for
                          // example, [1.0, 1.1, 1.0] becomes [1.0, 1.1], which List.toString
                          // renders as "[1.0, 1.1]" in the message.
                          List<String> _revisions = new ArrayList<String>();
                          for(String revision : revisions)
                          {
                              if(!_revisions.contains(revision))
                              {
                                  _revisions.add(revision);
                              }
                          }
                          // The message names the module as org:name plus the revision parsed from
                          // the current module id.
                          Dependency dep = new Dependency(current_module);
                          String message = Messages.getString("Resolver.rejectedFoundVersions", _revisions.toString(),(dep.getOrg()+":"+dep.getName()),dep.getRevision());
                          ErrorReport report = new ErrorReport(message,level);
                          report.setType(ErrorReport.Type.rejected);
                          // Duplicate suppression relies on ErrorReport's equals, so a repeat call
                          // that builds an equal report adds nothing.
                          if(!errorReports.contains(report))
                          {
                              errorReports.add(report);
                          }                    
                      }
                 }
            }
        }
	
        @SuppressWarnings("unchecked")
        /**
         * Records a module group mismatch for the current module.
         */
      public static void reportModuleGroupMismatch(Level level,String msg)
      {
            Object value = ZeroContext.getContext().get(CURRENT_MODULE);
            String current_module=null;
            if(value!=null)
            {
                current_module=value.toString();
            }
            if(current_module !=null)
            {
                 value = ZeroContext.getContext().get(MODULES);
                 if(value !=null && value instanceof Map)
                 {
                      Map<String,List<ErrorReport>> moduleErrors=(Map<String,List<ErrorReport>>)value;
                      List<ErrorReport> errorReports = moduleErrors.get(current_module);
                      if(errorReports !=null)
                      {
                          // The caller's text is stored verbatim and typed mg_mismatch, so
                          // reportErrors adds the checkPeerModuleGroups hint.
                          ErrorReport report = new ErrorReport(msg,level);
                          report.setType(ErrorReport.Type.mg_mismatch);
                          if(!errorReports.contains(report))
                          {
                              errorReports.add(report);
                          }                    
                      }
                 }
            }
      }

      /**
      * URL has been filtered. The module might not exists, or an update might be available. Might want to force update.
      */
      @SuppressWarnings("unchecked")
      public static void reportFilteredModule(Level level,String message)
      {
          Object value = ZeroContext.getContext().get(CURRENT_MODULE);
          String current_module=null;
          if(value!=null)
          {
              current_module=value.toString();
          }
          if(current_module !=null)
          {
               value = ZeroContext.getContext().get(MODULES);
               if(value !=null && value instanceof Map)
               {
                    Map<String,List<ErrorReport>> moduleErrors=(Map<String,List<ErrorReport>>)value;
                    List<ErrorReport> errorReports = moduleErrors.get(current_module);
                    if(errorReports !=null)
                    {
                        // Typed filtered so that reportErrors adds the mightWantUpdate hint.
                        ErrorReport report = new ErrorReport(message,level);
                        report.setType(ErrorReport.Type.filtered);
                        if(!errorReports.contains(report))
                        {
                            errorReports.add(report);
                        }                    
                    }
               }
          }
      }
      		
	@SuppressWarnings("unchecked")
	public static void reportChecksumFailure(Level level,String message) 
	{
             Object value = ZeroContext.getContext().get(CURRENT_MODULE);
             String current_module=null;
             if(value!=null)
             {
                 current_module=value.toString();
             }
             if(current_module !=null)
             {
                  value = ZeroContext.getContext().get(MODULES);
                  if(value !=null && value instanceof Map)
                  {
                       Map<String,List<ErrorReport>> moduleErrors=(Map<String,List<ErrorReport>>)value;
                       List<ErrorReport> errorReports = moduleErrors.get(current_module);
                       if(errorReports !=null)
                       {
                           // The three parts default to empty strings, and each stays empty when
                           // its marker is absent from the message.
                           Dependency dep  = new Dependency(current_module);
                           String algorithm = "";
                           String expected="";
                           String computed="";
                           // For a message such as "invalid SHA1: expected=abc computed=def", the
                           // algorithm is the text between "invalid" and the first colon, trimmed:
                           // "SHA1".
                           if(message.startsWith("invalid"))
                           {
                               int index = message.indexOf(":");
                               if(index !=-1)
                               {
                                   algorithm= message.substring("invalid".length(),index).trim();
                               }
                           }
                           int index = message.indexOf("expected=");
                           if(index!=-1)
                           {
                               index=index+"expected=".length();
                               // The expected value ends at the next space; if it is the last
                               // token with no space after it, expected stays empty.
                               int end = message.indexOf(" ",index);
                               if(end !=-1)
                               {
                                   expected = message.substring(index,end).trim();
                               }                           
                           }
                           index = message.indexOf("computed=");
                           if(index!=-1)
                           {
                               index=index+"computed=".length();
                               // The computed value runs from just after the marker to the end of
                               // the message, so any trailing text becomes part of it.
                               computed = message.substring(index).trim();                          
                           }
                           // The raw message is replaced by a formatted one built from the module
                           // id and the three parsed parts.
                           ErrorReport report = new ErrorReport(Messages.getString("checksumFailure", dep.toString(),algorithm,expected,computed),level);
                           report.setType(ErrorReport.Type.checksum);
                           if(!errorReports.contains(report))
                           {
                              errorReports.add(report);
                           }                    
                       }
                  }
             }
	}
        
       @SuppressWarnings("unchecked")
       public static void reportError(Level level,URL url,URLConnection con,int status ) {
            //=404 File Not Found
            //=407 Proxy Authentication Required
            String msg = null; 
            Object value = ZeroContext.getContext().get(CURRENT_MODULE);
            String current_module=null;
            if(value!=null)
            {
                current_module=value.toString();
            }
            // URLs matching the filter pattern are ignored, as are calls made while no current
            // module is set.
            if(url == null || filtered(url.toString()) || current_module == null){
                 return;
            }
            value = ZeroContext.getContext().get(MODULES);
            if(value ==null || !(value instanceof Map))
            {
                return;                
            }
            Map<String,List<ErrorReport>> moduleErrors=(Map<String,List<ErrorReport>>)value;
            List<ErrorReport> errorReports = moduleErrors.get(current_module);
            if(errorReports==null)
            {
                return;
            }
            String host = getHost(url.toString());
            // Any status other than 404 or 407 keeps this generic download-error message, which
            // names the module id and host.
            msg = Messages.getString("UrlHandler.downloadError", current_module,host);
            switch(status)
            {
                   case 404:
                     {
                         Dependency dep = new Dependency(current_module);
                         // A 404 is reported as not-found, using the org name, the revision and
                         // the matched resolver host.
                         msg = Messages.getString("UrlHandler.notFound", dep.getOrgName(),dep.getRevision(),host);
                         break;
                     }
                    case 407:
                        msg = Messages.getString("UrlHandler.proxyAuthenticationRequired", current_module,host);
                        break;
                   default:
                       break;
                   
            }
           
 
            // No type is set here, so HTTP status reports trigger none of the hints in
            // reportErrors.
            ErrorReport report = new ErrorReport(msg,level);
            if(!errorReports.contains(report))
            {
                errorReports.add(report);
            }
        }
        
       @SuppressWarnings("unchecked")
       public static void reportError(Level level,URL url,String msg) {
           Object value = ZeroContext.getContext().get(CURRENT_MODULE);
           String current_module=null;
           if(value!=null)
           {
               current_module=value.toString();
           }
           if(url == null || filtered(url.toString()) || current_module == null)
           {
                return;
           }
           value = ZeroContext.getContext().get(MODULES);
           if(value ==null || !(value instanceof Map))
           {
               return;                
           }
           Map<String,List<ErrorReport>> moduleErrors=(Map<String,List<ErrorReport>>)value;
           List<ErrorReport> errorReports = moduleErrors.get(current_module);
           if(errorReports==null)
           {
               return;
           }

            // Stored with the caller's text and no type, so it triggers no hint.
            ErrorReport report = new ErrorReport(msg,level);
            if(!errorReports.contains(report))
            {
                errorReports.add(report);
            }
	}

       /**
        * A null URL is dropped here; otherwise the URL's string form goes to the String overload.
        */
       public static void reportError(Level level,URL url,Exception ex) {
           if(url == null)
           {
                return;
           }
           reportError(level,url.toString(),ex);
	}     

       @SuppressWarnings("unchecked")
       public static void reportError(Level level,String url,Exception ex) {
           String msg = null;
           Object value = ZeroContext.getContext().get(CURRENT_MODULE);
           String current_module=null;
           if(value!=null)
           {
               current_module=value.toString();
           }
           if(filtered(url)|| current_module == null)
           {
                return;
           }
           value = ZeroContext.getContext().get(MODULES);
           if(value ==null || !(value instanceof Map))
           {
               return;                
           }
           Map<String,List<ErrorReport>> moduleErrors=(Map<String,List<ErrorReport>>)value;
           List<ErrorReport> errorReports = moduleErrors.get(current_module);
           if(errorReports==null)
           {
               return;
           }

           Dependency dep = new Dependency(current_module);
           String host = getHost(url.toString());
           // The generic exception message is the default; the branches below replace it for
           // specific exception classes, and only unknown host and timeout also set a type.
           msg = Messages.getString("UrlHandler.exception", dep.getOrgName(),host,ex.getMessage());
           ErrorReport report = new ErrorReport(msg,level);
           if(ex instanceof java.net.UnknownHostException)
           {
               msg = Messages.getString("UrlHandler.unknownHost", host);
               report.setType(ErrorReport.Type.unknown_host);
               report.setMessage(msg);
           }
           else if (ex instanceof java.net.SocketException)
           {
               // A SocketException rebuilds the same generic message, so its report ends up
               // untyped.
               msg = Messages.getString("UrlHandler.exception",  dep.getOrgName(),host,ex.getMessage());
               report.setMessage(msg);    
           }
           else if (ex instanceof java.io.FileNotFoundException)
           {
               // A FileNotFoundException is reported the same way as an HTTP 404.
               msg = Messages.getString("UrlHandler.notFound",  dep.getOrgName(),dep.getRevision(),host);
               report.setMessage(msg);    
           }
           else if (ex instanceof java.net.SocketTimeoutException)
           {
               // SocketTimeoutException extends InterruptedIOException rather than
               // SocketException, so it reaches this branch and not the one above.
               msg = Messages.getString("UrlHandler.socketTimeOut",dep.getOrgName(),dep.getRevision(),host);
               report.setMessage(msg);
               report.setType(ErrorReport.Type.timeout);
           }
           if(!errorReports.contains(report))
           {
                errorReports.add(report);
           }
       }

       @SuppressWarnings("unchecked")
       public static void reportListError(Level level,String url,Exception ex)  
       {
           String msg = null;
           // Unlike the module-scoped methods, this needs no current module; it only needs a List
           // stored under LIST_ERRORS.
           Object value = ZeroContext.getContext().get(LIST_ERRORS);
            if(value ==null || !(value instanceof List))
            {
               return;                
            }
            List<ErrorReport> listReports =  ((List<ErrorReport>)value);                
                   
           if(filtered(url) || (listReports== null))
           {
                return;
           }
           // Missing files are never reported for list operations.
           if(ex instanceof java.io.FileNotFoundException)
           {
               return;
           }

           String host = getHost(url.toString());
           // Default message: unknown host and timeout get their own message and type, while
           // SocketException keeps this one.
           msg = Messages.getString("List.exception", host,ex.getMessage());
           ErrorReport report = new ErrorReport(msg,level);

           if(ex instanceof java.net.UnknownHostException)
           {
               msg = Messages.getString("UrlHandler.unknownHost", host);
               report.setType(ErrorReport.Type.unknown_host);
               report.setMessage(msg);
           }
           else if (ex instanceof java.net.SocketException)
           {
               msg = Messages.getString("List.exception", host,ex.getMessage());
               report.setMessage(msg);    
           }
           else if (ex instanceof java.net.SocketTimeoutException)
           {
               msg = Messages.getString("List.socketTimeOut",host);
               report.setMessage(msg);
               report.setType(ErrorReport.Type.timeout);
           }
           
           if(!listReports.contains(report))
           {
                listReports.add(report);
           }
       }

       
   	public static String getHost(String url)
	{
            String result = url;
            Map<String,String> resolverHosts = Manager.getResolverHosts();
            if(resolverHosts!=null)
            {
                Set<Map.Entry<String,String>> entries = resolverHosts.entrySet();
                for(Map.Entry<String,String>entry : entries)
                {
                    String value = entry.getValue();
                    if(url.startsWith(value))
                    {
                        result = value;
                        break;
                    }
                }
            }
            return result;
	}
        //http://localhost:8080/tmp/repository/svn/repositories/org.apache.httpcomponents/httpcomponents-client-source/4.1/ivy-4.1.xml
        //http://repo1.maven.org/maven2/org/eclipse/jdt/org.eclipse.jdt.core/[3.7,3.7.1)/org.eclipse.jdt.core-[3.7,3.7.1).jar
        private static  Pattern p  = Pattern.compile("https?://.*(/ivy-.*\\.xml|-\\[.*)");

       /**
        * The whole URL must match: http or https, then either a path ending in an "/ivy-" file
        * with an .xml suffix, or a "-[" followed by anything. Both sample URLs match, one through
        * each alternative, so every report method drops reports for them.
        */
       public static boolean filtered(String url)
       {
           Matcher matcher = p.matcher(url);
           boolean result = matcher.matches();
           return result;
       }
        
}
