/*
 * Shows the protected store's key entries and trusted certificates as two paged, sortable lists,
 * each row offering follow-up tasks and a delete action. processPage first gets the store API from
 * the current server, and hands control to the PStorePassword task if none is available. It then
 * applies any pending delete, reads the alias entries and splits the aliases by entry type into a
 * WrappedData bean. It builds the widgets and finally passes that bean to form.initialize. The
 * widgets find their lists through property names that must match WrappedData's getters.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.SortedGroupList;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.ArrayList;

import org.garnetor.security.pstore.AliasEntry;
import org.ixretia.wasp.admin.security.PStoreService;

/** Keys */
public class Keys extends SecureDomainConsoleTask {
    /**
     * Logging category, set by the static initializer at the end of the class from this class's
     * fully qualified name.
     */
    protected static Category cat;

    public static String ID                = "pstore.Keys";
    /**
     * Action posted by the row delete controls in both lists; processPage checks for it before
     * reading the entries, so a deleted alias is already gone from the lists drawn afterwards.
     */
    private static final String ACTION_DELETEALIAS = "ActionKeysDeleteAlias";
    /**
     * Must equal the "alias" property parameter that the delete controls add, so a delete click
     * posts that row's alias under this name.
     */
    public static final String PARAM_ALIAS = "alias";

    public void processPage() throws WebException {
        String action  = request.getParameter("action");

        Users.addPStoreMenu(context,container.getLeftGroup());

        PStoreService keyStore = null;
        WrappedData data = new WrappedData();

        try{

            // A null API is handled just below by opening the PStorePassword task; the return
            // keeps this page from being drawn behind it.
            keyStore = (PStoreService)dm.getCurrentServer().getApi(PStoreService.class);

            if(keyStore==null){
               //open PStore Password
               context.getTaskDispatcher().callNewTask(PStorePassword.ID,context, context.getPage(),null);
               return;
            }

            if(ACTION_DELETEALIAS.equals(action)){
              // The delete runs before getAliasEntries so the lists reflect it in the same
              // response.
              keyStore.deleteEntry(request.getParameter(PARAM_ALIAS));
            }

            AliasEntry[] aliasEntries = null;

            aliasEntries = keyStore.getAliasEntries();

            // Aliases whose entry type matches neither constant are dropped and appear in neither
            // list.
            for(int i=0;i<aliasEntries.length;i++){

                AliasEntry aliasEntry = aliasEntries[i];

                // entry type 1 is a key entry, 2 a trusted certificate
                if(aliasEntry.getEntryType()==AliasEntry.KEY_ENTRY){
                    data.keyEntries.add(aliasEntry.getAlias());
                } else
                if(aliasEntry.getEntryType()==AliasEntry.CERTIFICATE_ENTRY){
                    data.cerificateEntries.add(aliasEntry.getAlias());
                }
            }
        } catch (Exception e) {
            // Any failure while getting the API, deleting or listing shows an error bean instead
            // of the page, with the back button disabled; the form gets no data and the lists
            // below are never built.
            ErrorBean errorBean = new ErrorBean(context);

            errorBean.setException(e);
            container.getMainGroup().addWebBean(errorBean);
            errorBean.setDisableBackButton(true);

            form.initialize(context, null);

            return;
        }

    //key entries group
     Group keyEntriesGroup = new Group(context);
     keyEntriesGroup.setName("keyEntriesGroup");
     keyEntriesGroup.setCaption("Key Entries");
     container.getMainGroup().addWebBean(keyEntriesGroup);

    //key entries
     SortedGroupList aliasGroupList = new SortedGroupList(context);
     aliasGroupList.setMultipage(true);
     // Twenty rows per page: for example, 45 key aliases give three pages of 20, 20 and 5.
     aliasGroupList.setPageSize(20);
     aliasGroupList.setName("keyEntries");
     aliasGroupList.setCaption("ITM_Aliases");
     // Binds this list to WrappedData.getKeyEntries through the bean given to form.initialize at
     // the end.
     aliasGroupList.setPropertyName("keyEntries");
     keyEntriesGroup.addWebBean(aliasGroupList);

     WebBeanValue value = new WebBeanValue(context);

     value.setName("userNameTitle");
     value.setCaption("ITM_Alias");
     // The property "." makes each row show its list element, the alias string itself.
     value.setPropertyName(".");
     aliasGroupList.addPaternWebBean(value);

     Control control;

     control = new Control(context);
     control.setName("key");
     control.setLabel("ITM_KeyEntry");
     // Each row's control carries that row's alias as the "alias" parameter for the task it opens.
     control.addPropertyParameter("alias",".");
     control.setTargetTaskId(KeyPassword.ID);
     aliasGroupList.addPaternWebBean(control);

     control = new Control(context);
     control.setName("certificateChain");
     control.setLabel("ITM_Certificates");
     control.addPropertyParameter("alias",".");
     control.setTargetTaskId(Certificates.ID);
     aliasGroupList.addPaternWebBean(control);

     control = new Control(context);
     control.setName("deleteAlias");
     control.setLabel("ITM_Delete");
     control.setActionName(ACTION_DELETEALIAS);
     // The delete is posted only after the browser-side confirmAction check with this prompt.
     control.addJavaScriptChecker(null,"confirmAction","Delete Key Entry?");
     control.addPropertyParameter("alias",".");
     aliasGroupList.addPaternWebBean(control);

    //new key entry
     control = new Control(context);
     control.setName("newKeyEntry");
     control.setLabel("ITM_KeyEntryNew");
     control.setTargetTaskId(NewKeyEntry.ID);
     keyEntriesGroup.addWebBean(control);

    //trusted certificates group
     Group trustedCertsGroup = new Group(context);
     trustedCertsGroup.setName("keyEntriesGroup");
     trustedCertsGroup.setCaption("Trusted Certificates");
     container.getMainGroup().addWebBean(trustedCertsGroup);

    //trusted certificates
     SortedGroupList certificatesGroupList = new SortedGroupList(context);
     certificatesGroupList.setMultipage(true);
     certificatesGroupList.setPageSize(20);
     // Only the certificate list sets a default sorting field; the key list keeps the widget's own
     // default.
     certificatesGroupList.setDefaultSortingField(".");
     certificatesGroupList.setName("cerificateEntries");
     certificatesGroupList.setCaption("ITM_Aliases");
     // Property name spelled as in WrappedData.getCerificateEntries; the two must stay identical
     // for the binding to find the list.
     certificatesGroupList.setPropertyName("cerificateEntries");
     trustedCertsGroup.addWebBean(certificatesGroupList);

     value = new WebBeanValue(context);

     value.setName("userNameTitle");
     value.setCaption("ITM_Alias");
     value.setPropertyName(".");
     certificatesGroupList.addPaternWebBean(value);

     control = new Control(context);
     control.setName("certificateChain");
     control.setLabel("ITM_Certificates");
     control.addPropertyParameter("alias",".");
     control.setTargetTaskId(Certificates.ID);
     certificatesGroupList.addPaternWebBean(control);


     control = new Control(context);
     control.setName("deleteAlias");
     control.setLabel("ITM_Delete");
     control.setActionName(ACTION_DELETEALIAS);
     control.addJavaScriptChecker(null,"confirmAction","Delete Trusted Certificate?");
     control.addPropertyParameter("alias",".");
     certificatesGroupList.addPaternWebBean(control);

    //new certificate entry
     control = new Control(context);
     control.setName("addCertificate");
     control.setLabel("ITM_CertificateEntryAdd");
     control.setTargetTaskId(AddCertificateEntry.ID);
     trustedCertsGroup.addWebBean(control);

     // The data bean is passed only on this success path; both error paths initialize the form
     // with null.
     form.initialize(context, data);
    }

    /** WrappedData - holds the key and certificate aliases passed to the form  */
    public class WrappedData{
        /**
         * Raw lists of alias strings filled by the loop in processPage, key entries here and
         * certificate entries below.
         */
        public ArrayList keyEntries = new ArrayList();
        public ArrayList cerificateEntries = new ArrayList();

        public WrappedData() {
        }

        public ArrayList getKeyEntries(){
            return keyEntries;
        }

        public ArrayList getCerificateEntries(){
            return cerificateEntries;
        }
    }

    //-- Category block for automatic generation (do not change or remove) --
    // ----------------- DO NOT MAKE CHANGES OUTSIDE THIS CODE --------------
    static Class  keysClass;
    /**
     * Loads a class by name, turning the checked ClassNotFoundException into NoClassDefFoundError
     * so the static initializer needs no try block.
     */
    static Class class$(String className) {
        try {
        return Class.forName(className);
        } catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
        }
        }

   static { 
        // The Class is looked up once and cached in keysClass; the category is named after its
        // fully qualified name.
        cat = Category.getCategory((keysClass != null ? keysClass : (keysClass = class$("com.ixretia.wasp.management.console.web.task.pstore.Keys"))).getName());
        }
   // ----------------- END OF AUTOMATICALLY GENERATED CODE -----------------
   //-- Category block end  --
}
