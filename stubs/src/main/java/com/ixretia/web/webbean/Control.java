// Stand-in for the web-bean UI framework's (server core) control: a button of the form. Pressing it posts the form;
// the dispatcher then sets the request parameter "action" to the control's action name, adds its parameters and
// runs its target task (at its target depth; a target task alone goes one level deeper, a target depth alone
// returns to that level, neither stays on the current task).
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Control extends WebBeanImpl {
    private String label;
    private String actionName;
    private String targetTaskId;
    private int targetDepth = -1;
    private String targetURL;
    private boolean disabled;
    private Map parameters = new LinkedHashMap();
    private String propertyLabel;
    private com.ixretia.web.webbean.datatype.DataType propertyLabelDataType;
    private String confirmation;
    private final Map<String, String> propertyParameters = new LinkedHashMap<>();
    private Object propertyObject;
    private boolean checked;

    public Control(Context context) { super(context); }

    public String getLabel() { return label; }

    public void setLabel(String label) { this.label = label; }

    public String getActionName() { return actionName; }

    public void setActionName(String actionName) { this.actionName = actionName; }

    public String getActionId() { return getId(); }

    public String getTargetTaskId() { return targetTaskId; }

    public void setTargetTaskId(String targetTaskId) { this.targetTaskId = targetTaskId; }

    public int getTargetDepth() { return targetDepth; }

    public void setTargetDepth(int targetDepth) { this.targetDepth = targetDepth; }

    public String getTargetURL() { return targetURL; }

    public void setTargetURL(String targetURL) { this.targetURL = targetURL; }

    public boolean isDisabled() { return disabled; }

    public void setDisabled(boolean disabled) { this.disabled = disabled; }

    public Map getParameters() { return parameters; }

    /** A parameter the pressed control hands to the next request: a text, or any object (kept in the session). */
    public void addParameter(String name, Object value) { parameters.put(name, value); }

    /** The label is this property of the object the control is bound to (a row of a list). */
    public void setPropertyLabel(String propertyLabel) { this.propertyLabel = propertyLabel; }

    public void setPropertyLabelDataType(com.ixretia.web.webbean.datatype.DataType dataType) { propertyLabelDataType = dataType; }

    /** A parameter whose value is the property (an object; "." the object itself) of the object the control is bound
     *  to (a row of a list). */
    public void addPropertyParameter(String name, String property) { propertyParameters.put(name, property); }

    /** Makes the browser check the bean's input before posting; the check named "required" refuses empty text. */
    public void addJavaScriptChecker(WebBeanValue bean, String checker) {
        checked = true;
        if (bean instanceof Input && "required".equals(checker)) ((Input) bean).setRequired(true);
    }

    /** A browser-side check before posting; "confirmAction" asks the user to confirm the message (a bundle key). */
    public void addJavaScriptChecker(WebBeanValue bean, String checker, String message) {
        if ("confirmAction".equals(checker)) confirmation = message;
        else addJavaScriptChecker(bean, checker);
    }

    /** The script that presses the control of that action id. */
    public static String createActionScript(String actionId, Map parameters, String targetTaskId, int targetDepth,
                                            String targetURL, Context context) {
        return "document.getElementById('" + actionId + "').click()";
    }

    protected void initializeBean(Context context, Object propertyObject) throws InitializationException {
        this.propertyObject = propertyObject;
        super.initializeBean(context, propertyObject);
    }

    public void render(StringBuilder out) {
        // a control without a label and anything to do (a row's control left out, e.g. the delete of [.]) is not shown
        if (label == null && propertyLabel == null && actionName == null && targetTaskId == null && targetDepth < 0) return;
        Map<String, Object> params = new LinkedHashMap<>(parameters);
        for (Map.Entry<String, String> e : propertyParameters.entrySet()) {
            try {
                Object v = propertyObject == null ? null : getProperty(propertyObject, e.getValue());
                params.put(e.getKey(), v);
            } catch (InitializationException ex) {
                params.put(e.getKey(), null);
            }
        }
        String key = context.registerControl(getId(), actionName, targetTaskId, targetDepth, params);
        out.append("<button type=\"submit\" class=\"").append(cssClass()).append("\" name=\"control\" value=\"")
           .append(esc(key)).append("\" id=\"").append(getId()).append("\"");
        if (targetURL != null) out.append(" formaction=\"").append(esc(targetURL)).append("\"");
        if (hint != null) out.append(" title=\"").append(esc(text(hint))).append("\"");
        if (!checked) out.append(" formnovalidate");
        if (disabled) out.append(" disabled");
        if (confirmation != null) out.append(" onclick=\"return confirm(&quot;").append(esc(text(confirmation).replace("\"", "'"))).append("&quot;)\"");
        String shown = label != null ? text(label) : text(name);
        if (propertyLabel != null && propertyObject != null) {
            try {
                Object v = getProperty(propertyObject, propertyLabel);
                shown = propertyLabelDataType != null ? propertyLabelDataType.objectToWeb(v) : String.valueOf(v);
            } catch (InitializationException ex) {
                shown = ex.getMessage();
            }
        }
        out.append(">").append(esc(shown)).append("</button>");
    }
}
