/*
 * Form task that generates a new key pair with its certificate chain and stores it in the
 * protected store under a user-chosen alias and password. Each request rebuilds the same widgets
 * and initializes the form. The submitted alias, optional distinguished name and password pair are
 * then read through the widgets' ids and validated. On success the identity is generated and
 * written with setKeyEntry, and the task returns to its caller. Validation problems go through
 * Users.callError. Generation or storage failures show an error bean and refill the alias and
 * distinguished-name fields.
 */
package com.ixretia.wasp.management.console.web.task.pstore;

import com.garnetor.debug.Category;
import com.garnetor.security.util.IdentityGenerator;
import com.garnetor.security.x509.X500Name;
import com.ixretia.wasp.management.console.web.task.SecureDomainConsoleTask;
import com.ixretia.wasp.management.console.web.webbean.ErrorBean;
import com.ixretia.web.WebException;
import com.ixretia.web.webbean.Control;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.Input;
import com.ixretia.web.webbean.Secret;

import org.ixretia.wasp.admin.security.PStoreService;

/**
 * NewKeyEntry
 * ---------------------------------------------
 * Task for adding new key entry
 *
 */
public class NewKeyEntry extends SecureDomainConsoleTask  {
    protected static Category cat;
    public static String ID = "pstore.NewKeyEntry";

    /**
     * Posted by the Generate button; triggers validation, generation and storage.
     */
    private static final String ACTION_NEWKEYENTRY = "ActionNewKeyEntry";
    /**
     * Posted by the Back button; returns to the calling task without touching the store.
     */
    private static final String ACTION_CANCEL      = "ActionNewKeyEntryCancel";

    public void processPage() throws WebException {
        boolean goBack = false;
        String action  = request.getParameter("action");
        Group mainGroup = container.getMainGroup();
        Group keyEntryGroup = new Group(context);
        Input aliasInput = new Input(context);

        Users.addPStoreMenu(context,container.getLeftGroup());

        PStoreService keyStore = null;

        try{
            // A failure here ends the request with only an error bean and an empty form.
            keyStore = (PStoreService)dm.getCurrentServer().getApi(PStoreService.class);
        }catch(Exception e){
            ErrorBean errorBean = new ErrorBean(context);
            errorBean.setException(e);
            context.resetIdGenerator();
            container.getMainGroup().addWebBean(errorBean);
            form.initialize(context, null);
            return;
        }

        Secret secret = new Secret(context);
        Secret confirmSecret = new Secret(context);

        // With no store API the PStorePassword task is opened and this page is not built.
        if(keyStore==null){
           //open PStore Password
           context.getTaskDispatcher().callNewTask(PStorePassword.ID,context, context.getPage(),null);
           return;
        }

        keyEntryGroup.setName("keyEntry");
        keyEntryGroup.setCaption("ITM_KeyEntry");
        mainGroup.addWebBean(keyEntryGroup);

        aliasInput.setName("alias");
        aliasInput.setCaption("ITM_Alias");
        aliasInput.setRequired(true);
        keyEntryGroup.addWebBean(aliasInput);

        Input dn = new Input(context);
        dn.setName("distinguishedName");
        dn.setCaption("Distinguished Name");
        keyEntryGroup.addWebBean(dn);

        secret.setName("password");
        secret.setCaption("ITM_Password");
        secret.setRequired(true);
        keyEntryGroup.addWebBean(secret);

        confirmSecret.setName("confirmPassword");
        confirmSecret.setCaption("ITM_PasswordConfirm");
        confirmSecret.setRequired(true);
        keyEntryGroup.addWebBean(confirmSecret);

        Control control = new Control(context);
        control.setName("cancel");
        control.setLabel("GL_Back");
        control.setActionName(ACTION_CANCEL);
        mainGroup.addWebBean(control);

        control = new Control(context);
        control.setName("newKeyEntry");
        control.setLabel("ITM_Generate");
        control.setActionName(ACTION_NEWKEYENTRY);
        mainGroup.addWebBean(control);

        // The boolean result blocks generation below when true, so a pending error is shown
        // instead of acting on the submission; it is read before form.initialize.
        boolean isError = Users.displayError(context, mainGroup, localSession);
        form.initialize(context, null);

        if (ACTION_CANCEL.equals(action)) {
            goBack = true;
        } else if (ACTION_NEWKEYENTRY.equals(action)&&!isError) {
            IdentityGenerator identityGenerator;
            String alias;
            String password;
            // The distinguished name is optional; null or empty selects the alias-only generator
            // below.
            String distinguishedName = request.getParameter(dn.getId());

            // The checks run in order: a non-empty alias, then a non-empty password, then an exact
            // match with the confirmation, each failure giving its own error key.
            if((alias=request.getParameter(aliasInput.getId()))!=null&&alias.length()>0){
                if((password=request.getParameter(secret.getId()))!=null&&password.length()>0){
                    if(password.equals(request.getParameter(confirmSecret.getId()))){
                        try {
                            // A non-empty name is parsed as an X.500 name, so malformed text
                            // throws and falls into the catch below.
                            if(distinguishedName!=null&&distinguishedName.length()>0){
                                 X500Name x500Name = new X500Name(distinguishedName);

                                 identityGenerator = new IdentityGenerator(alias,x500Name);
                            } else{
                                 identityGenerator = new IdentityGenerator(alias);
                            }
                            identityGenerator.generate();
                        } catch (Exception e) {

                            ErrorBean errorBean = new ErrorBean(context);
                            errorBean.setException(e);
                            errorBean.setDisableBackButton(true);

                            String message=null;

                            // Only a missing parameter selects UNABLE_TO_GENERATE_IDENTITY; an
                            // empty field submits "" and still gets
                            // ERR_BAD_DISTINGUISHED_NAME_OR_ALIAS.
                            if(distinguishedName!=null){
                                message = "ERR_BAD_DISTINGUISHED_NAME_OR_ALIAS";
                            }else {
                                message = "UNABLE_TO_GENERATE_IDENTITY";
                            }

                            errorBean.setErrorMessage(message);
                            container.getMainGroup().addWebBean(errorBean);
                            form.initialize(context, null);
                            // Values are set after form.initialize so the redisplayed form keeps
                            // the user's alias and name; the password fields are not refilled.
                            aliasInput.setValue(alias);
                            dn.setValue(distinguishedName);

                            return;
                        }
						try {
		                                    // Stores the generated private key and chain under the
		                                    // alias, protected by the entered password, as one key
		                                    // entry.
		                                    keyStore.setKeyEntry(
				                        alias,
				                        password,
				                        identityGenerator.getPrivateKey(),
				                        identityGenerator.getCertificateChain());
							goBack = true;				
						} catch (Exception e) {
							ErrorBean errorBean = new ErrorBean(context);
							errorBean.setException(e);
							container.getMainGroup().addWebBean(errorBean);
							errorBean.setDisableBackButton(true);
							form.initialize(context, null);
							aliasInput.setValue(alias);
							dn.setValue(distinguishedName);

							return;
						}
                    } else{
                        Users.callError("ERR_Password_ConfirmDiferrent", context);
                    }
                } else {
                    Users.callError("ERR_Password_Null", context);
                }
            }else{
                Users.callError("ERR_Alias_Null", context);
            }
        }

        // Set by Cancel or by a successful store; returnFromTask goes back one level to the
        // calling task.
        if (goBack) {
            context.getTaskDispatcher().returnFromTask(1, context, context.getPage(), null);
        }
    }

    //-- Category block for automatic generation (do not change or remove) --
    // ----------------- DO NOT MAKE CHANGES OUTSIDE THIS CODE --------------
    static Class  newKeyEntryClass;
    /**
     * Loads a class by name, turning the checked ClassNotFoundException into NoClassDefFoundError
     * for use in the static initializer.
     */
    static Class class$(String className) {
        try {
        return Class.forName(className);
        } catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
        }
        }

   static { 
        // The Class is cached in newKeyEntryClass and the category is named after it.
        cat = Category.getCategory((newKeyEntryClass != null ? newKeyEntryClass : (newKeyEntryClass = class$("com.ixretia.wasp.management.console.web.task.pstore.NewKeyEntry"))).getName());
        }
   // ----------------- END OF AUTOMATICALLY GENERATED CODE -----------------
   //-- Category block end  --
}
