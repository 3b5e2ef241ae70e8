/*
 * Turns the filter conditions passed to this dialog into a readable alert and a report link, and
 * sends them through the message center to the users chosen in the receiver field.
 * registerListener wires the OK button and the receiver selector. beforeClick runs first and
 * cancels the click when no receiver is chosen or the built text is 500 characters or longer.
 * click then builds and sends the MessageInfo. Both events call dealContentAndUrl, which rebuilds
 * the text and link from the form's "queryParams" custom parameter each time. No state is kept
 * between calls except the form model.
 */
package kd.mmc.pom.formplugin.resready;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Dialog plugin that also acts as its own F7 listener for the receiver field, so it can take part
 * in the selector's opening.
 */
public class ResSendMsgFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 接收人
     */
    private static final String RECEIVER = "receiver";

    @Override
    public void registerListener(EventObject e) {
        // Both beforeClick and click test the source key against "btnok", so clicks from any other
        // control pass through both handlers with no effect.
        this.addClickListeners("btnok");//给按钮绑定事件

        // The receiver field is looked up by the RECEIVER key; when no control with that key
        // exists, F7 registration is skipped and the rest of the form still works.
        BasedataEdit receiverEdit = (BasedataEdit) this.getView().getControl(RECEIVER);
        if (receiverEdit != null) {
            receiverEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Validation gate for the OK button. Cancelling the event here keeps click from sending, so
     * every check that must block a send belongs in this method.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        // The cast assumes every click source that reaches this plugin is a Button, which holds
        // while only "btnok" is registered.
        Button btOK = (Button) evt.getSource();
        if ("btnok".equals(btOK.getKey())) {

            // The receiver value is a collection of selected rows. Both null and empty mean nobody
            // was picked.
            DynamicObjectCollection receiver = (DynamicObjectCollection) this.getModel().getValue(RECEIVER);
            if(receiver == null || receiver.size() <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择人员以确定消息接收人。", "ResSendMsgFormPlugin_0", "mmc-pom-formplugin"));
                // The tip alone does not stop the action; the cancel flag is what prevents the
                // send, and the return skips the length check.
                evt.setCancel(true);
                return;
            }

            // The whole message text is built here only to measure it. click builds it again from
            // the same custom parameter, so both see the same text.
            Map<String,String> msgContent = dealContentAndUrl();
            if(msgContent != null){
                String queryFilter = msgContent.get("MessageContent");
                // Texts of 500 characters or more are refused: 499 characters pass, 500 are
                // rejected. Null content, which occurs when no queryParams were passed, is not
                // checked.
                if(queryFilter != null && queryFilter.length() >= 500){
                    this.getView().showTipNotification(ResManager.loadKDString("消息发送失败，消息内容长度超过500，请简化查询条件后重新操作。",
                            "ResSendMsgFormPlugin_29", "mmc-pom-formplugin"));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Runs only after beforeClick has let the click through, and builds and sends one message to
     * all selected receivers.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctr = (Control) evt.getSource();
        if ("btnok".equals(ctr.getKey())) {
            // The map is never null, so this branch always runs. Either entry inside may still be
            // null.
            Map<String,String> msgContent = dealContentAndUrl();
            if(msgContent != null){
                String queryFilter = msgContent.get("MessageContent");
                String queryURL = msgContent.get("ContentUrl");

                MessageInfo message = new MessageInfo();
                // 消息标题
                ILocaleString title = new LocaleString();
                // The title gets a fixed English value and two Chinese values loaded from the
                // resource bundle under their own keys.
                title.setLocaleValue_en("Resource readiness alert");
                title.setLocaleValue_zh_CN(ResManager.loadKDString("资源就绪准备提醒", "ResSendMsgFormPlugin_26", "mmc-pom-formplugin"));
                title.setLocaleValue_zh_TW(ResManager.loadKDString("資源就緒準備提醒", "ResSendMsgFormPlugin_27", "mmc-pom-formplugin"));
                message.setMessageTitle(title);
                //消息内容
                ILocaleString content = new LocaleString();
                // Only the simplified Chinese locale carries the filter summary. The English and
                // traditional Chinese content are always empty strings.
                content.setLocaleValue_en("");
                // Null, empty and whitespace-only text all fall to the else branch, so the content
                // is never left unset.
                if(queryFilter != null && queryFilter.length() > 0 && !StringUtils.isBlank(queryFilter)){
                    content.setLocaleValue_zh_CN(queryFilter);
                }
                else{
                    content.setLocaleValue_zh_CN("");
                }
                content.setLocaleValue_zh_TW("");
                message.setMessageContent(content);
                // 设置消息紧急度标签
                ILocaleString tag = new LocaleString();
                // The urgency tag is set through the single-value setter with one resource string,
                // unlike the per-locale title and content.
                tag.setLocaleValue(ResManager.loadKDString("紧急", "ResSendMsgFormPlugin_28", "mmc-pom-formplugin"));
                message.setMessageTag(tag);

                ArrayList<Long> receivers = new ArrayList<Long>();
                //列表接收人
                DynamicObjectCollection receiver =  (DynamicObjectCollection)this.getModel().getValue(RECEIVER);
                // No null check is made on receiver here. This relies on beforeClick having
                // already cancelled when the collection was null or empty.
                for(int i=0;i<receiver.size();i++){
                    DynamicObject  receiverObj = receiver.get(i);
                    // Each row wraps the referenced user under "FBasedataId". Its primary key is
                    // cast to Long, so a key of another type would throw ClassCastException before
                    // anything is sent.
                    DynamicObject receiverDyObj = receiverObj.getDynamicObject("FBasedataId");
                    receivers.add((Long) receiverDyObj.getPkValue());
                }
                message.setUserIds(receivers);
                // The sender is the user of the current request, taken from RequestContext.
                message.setSenderId(RequestContext.get().getCurrUserId());
                // 给消息配置类型
                message.setType("message");

                // The entity number matches the formId "pom_resready" that dealContentAndUrl
                // writes into the link.
                message.setEntityNumber("pom_resready");
                // The link is attached only when it is non-blank. dealContentAndUrl always starts
                // it with the domain URL, so in practice it is always set.
                if(queryURL != null && queryURL.length() > 0 && !StringUtils.isBlank(queryURL)){
                    message.setContentUrl(queryURL);
                }

                // 根据消息实体发送消息
                MessageCenterServiceHelper.sendMessage(message);
            }
        }
    }

    // 根据查询参数拼接消息内容和报表链接
    private Map<String,String> dealContentAndUrl(){
        // The result always holds exactly the two keys "MessageContent" and "ContentUrl". Both
        // start as null and are replaced only when text was built.
        Map<String,String> msgContent = new HashMap<>(16);
        msgContent.put("MessageContent",null);
        msgContent.put("ContentUrl",null);

        // The custom parameter is supplied by whatever opened this dialog. When it is absent, no
        // filter text is produced: the content stays null and the link holds only its base part.
        Map queryParams = (Map) this.getView().getFormShowParameter().getCustomParam("queryParams");
        StringBuilder queryFilter = new StringBuilder();

        StringBuilder queryURL = new StringBuilder();
        // The link starts from the URL returned by UrlService.getDomainContextUrl(), followed by
        // index.html with formId pom_resready, type=report and param1=FromMsgCenter. Filter
        // parameters are appended after all the text is built.
        queryURL.append(UrlService.getDomainContextUrl());
        queryURL.append("/index.html?formId=pom_resready&type=report");
        queryURL.append("&param1=FromMsgCenter");
        if(queryParams != null){
            // Each base-data filter arrives as a JSONArray of rows, and each row holds an
            // "fbasedataid" object with "number" and "id". Numbers go into the readable text and
            // ids into a parallel comma list for the link. For example, rows P1 (id 11) and P2 (id
            // 12) give text "项目：P1,P2" and projectIds "11,12".
            JSONArray projectJSONArr = (JSONArray)queryParams.get("projectfilter");
            // The id builder is declared outside the if, so the link section below can test it
            // even when this filter was not passed. It then stays empty and no parameter is added.
            StringBuilder projectIds = new StringBuilder();
            if(projectJSONArr != null && projectJSONArr.size() > 0){
                queryFilter.append(ResManager.loadKDString("项目：", "ResSendMsgFormPlugin_1", "mmc-pom-formplugin"));
                for(int i = 0; i < projectJSONArr.size(); i ++){
                    JSONObject projectJSON = (JSONObject)projectJSONArr.get(i);
                    if(projectJSON != null && projectJSON.get("fbasedataid") != null){
                        JSONObject basedataid = (JSONObject)projectJSON.get("fbasedataid");
                        if(basedataid != null && basedataid.get("number") != null){
                            String projectNumber = basedataid.getString("number");
                            // The comma is added only between items: the item at the last index is
                            // appended without a trailing separator. Rows without "fbasedataid" or
                            // "number" are skipped and add nothing to the text or the id list.
                            if(i ==  projectJSONArr.size()-1){
                                queryFilter.append(projectNumber);
                                projectIds.append(basedataid.getLong("id"));
                            }else{
                                queryFilter.append(projectNumber).append(",");
                                projectIds.append(basedataid.getLong("id")).append(",");
                            }
                        }
                    }
                }
            }

            // Customers follow the same pattern. This label begins with a separator because it
            // follows the project section in the text.
            JSONArray customerJSONArr = (JSONArray)queryParams.get("customerfilters");
            StringBuilder customerIds = new StringBuilder();
            if(customerJSONArr != null && customerJSONArr.size() > 0){
                queryFilter.append(ResManager.loadKDString(";  客户: ", "ResSendMsgFormPlugin_35", "mmc-pom-formplugin"));
                for(int i = 0; i < customerJSONArr.size(); i ++){
                    JSONObject customerJSON = (JSONObject)customerJSONArr.get(i);
                    if(customerJSON != null && customerJSON.get("fbasedataid") != null){
                        JSONObject basedataid = (JSONObject)customerJSON.get("fbasedataid");
                        if(basedataid != null && basedataid.get("number") != null){
                            String customerNumber = basedataid.getString("number");
                            if(i ==  customerJSONArr.size()-1){
                                queryFilter.append(customerNumber);
                                customerIds.append(basedataid.getLong("id"));
                            }else{
                                queryFilter.append(customerNumber).append(",");
                                customerIds.append(basedataid.getLong("id")).append(",");
                            }
                        }
                    }
                }
            }

            // The work-order filter is a plain string, not an array. Semicolons are turned into
            // commas, and the reassigned value is reused for the "mroorderIds" link parameter, so
            // "A;B" shows as "A,B" both in the text and in the link.
            String mroOrderNo = (String) queryParams.get("mroorderfilter");
            if(mroOrderNo != null && !StringUtils.isBlank(mroOrderNo)){
                queryFilter.append(ResManager.loadKDString("; 检修工单:  ", "ResSendMsgFormPlugin_2", "mmc-pom-formplugin"));
                mroOrderNo = mroOrderNo.replaceAll(";", ",");
                queryFilter.append(mroOrderNo);
            }

            // Project tasks use the same number and id pattern. Their ids go to projectTaskIds for
            // the "projectTaskIds" link parameter.
            JSONArray projecttaskJSONArr = (JSONArray)queryParams.get("projecttaskfilter");
            StringBuilder projectTaskIds =  new StringBuilder();
            if(projecttaskJSONArr != null && projecttaskJSONArr.size() > 0){
                queryFilter.append(ResManager.loadKDString("; 项目任务: ", "ResSendMsgFormPlugin_3", "mmc-pom-formplugin"));
                for(int i = 0; i < projecttaskJSONArr.size(); i ++){
                    JSONObject projecttaskJSON = (JSONObject)projecttaskJSONArr.get(i);
                    if(projecttaskJSON != null && projecttaskJSON.get("fbasedataid") != null){
                        JSONObject basedataid = (JSONObject)projecttaskJSON.get("fbasedataid");
                        if(basedataid != null && basedataid.get("number") != null){
                            String projecttaskNumber = basedataid.getString("number");
                            if(i ==  projecttaskJSONArr.size()-1){
                                queryFilter.append(projecttaskNumber);
                                projectTaskIds.append(basedataid.getLong("id"));
                            }else{
                                queryFilter.append(projecttaskNumber).append(",");
                                projectTaskIds.append(basedataid.getLong("id")).append(",");
                            }
                        }
                    }
                }
            }

            // Operation groups use the same pattern, feeding progroupIds and the "progroupIds"
            // parameter.
            JSONArray progroupJSONArr = (JSONArray)queryParams.get("progroupfilter");
            StringBuilder progroupIds =  new StringBuilder();
            if(progroupJSONArr != null && progroupJSONArr.size() > 0){
                queryFilter.append(ResManager.loadKDString("; 工序组: ", "ResSendMsgFormPlugin_4", "mmc-pom-formplugin"));
                for(int i = 0; i < progroupJSONArr.size(); i ++){
                    JSONObject progroupJSON = (JSONObject)progroupJSONArr.get(i);
                    if(progroupJSON != null && progroupJSON.get("fbasedataid") != null){
                        JSONObject basedataid = (JSONObject)progroupJSON.get("fbasedataid");
                        if(basedataid != null && basedataid.get("number") != null){
                            String progroupNumber = basedataid.getString("number");
                            if(i ==  progroupJSONArr.size()-1){
                                queryFilter.append(progroupNumber);
                                progroupIds.append(basedataid.getLong("id"));
                            }else{
                                queryFilter.append(progroupNumber).append(",");
                                progroupIds.append(basedataid.getLong("id")).append(",");
                            }
                        }
                    }
                }
            }

            // This label uses a full-width semicolon and colon, unlike most other section labels.
            // The data handling is the same as the other base-data filters.
            JSONArray professionaJSONArr = (JSONArray)queryParams.get("professionafilter");
            StringBuilder professionaIds =  new StringBuilder();
            if(professionaJSONArr != null && professionaJSONArr.size() > 0){
                queryFilter.append(ResManager.loadKDString("；行业：", "ResSendMsgFormPlugin_30", "mmc-pom-formplugin"));
                for(int i = 0; i < professionaJSONArr.size(); i ++){
                    JSONObject professionaJSON = (JSONObject)professionaJSONArr.get(i);
                    if(professionaJSON != null && professionaJSON.get("fbasedataid") != null){
                        JSONObject basedataid = (JSONObject)professionaJSON.get("fbasedataid");
                        if(basedataid != null && basedataid.get("number") != null){
                            String professionaNumber = basedataid.getString("number");
                            if(i ==  professionaJSONArr.size()-1){
                                queryFilter.append(professionaNumber);
                                professionaIds.append(basedataid.getLong("id"));
                            }else{
                                queryFilter.append(professionaNumber).append(",");
                                professionaIds.append(basedataid.getLong("id")).append(",");
                            }
                        }
                    }
                }
            }

            // Work areas arrive under "areafilters" and feed areaIds for the "areaIds" link
            // parameter.
            JSONArray arearJSONArr = (JSONArray)queryParams.get("areafilters");
            StringBuilder areaIds =  new StringBuilder();
            if(arearJSONArr != null && arearJSONArr.size() > 0){
                queryFilter.append(ResManager.loadKDString("; 工作区域: ", "ResSendMsgFormPlugin_31", "mmc-pom-formplugin"));
                for(int i = 0; i < arearJSONArr.size(); i ++){
                    JSONObject areaJSON = (JSONObject)arearJSONArr.get(i);
                    if(areaJSON != null && areaJSON.get("fbasedataid") != null){
                        JSONObject areaid = (JSONObject)areaJSON.get("fbasedataid");
                        if(areaid != null && areaid.get("number") != null){
                            String areaNumber = areaid.getString("number");
                            if(i ==  arearJSONArr.size()-1){
                                queryFilter.append(areaNumber);
                                areaIds.append(areaid.getLong("id"));
                            }else{
                                queryFilter.append(areaNumber).append(",");
                                areaIds.append(areaid.getLong("id")).append(",");
                            }
                        }
                    }
                }
            }

            // Function locations arrive under "funclocationfilters" and feed funIds for the
            // "funIds" link parameter.
            JSONArray funJSONArr = (JSONArray)queryParams.get("funclocationfilters");
            StringBuilder funIds =  new StringBuilder();
            if(funJSONArr != null && funJSONArr.size() > 0){
                queryFilter.append(ResManager.loadKDString("; 功能位置: ", "ResSendMsgFormPlugin_32", "mmc-pom-formplugin"));
                for(int i = 0; i < funJSONArr.size(); i ++){
                    JSONObject funJSON = (JSONObject)funJSONArr.get(i);
                    if(funJSON != null && funJSON.get("fbasedataid") != null){
                        JSONObject funid = (JSONObject)funJSON.get("fbasedataid");
                        if(funid != null && funid.get("number") != null){
                            String funNumber = funid.getString("number");
                            if(i ==  funJSONArr.size()-1){
                                queryFilter.append(funNumber);
                                funIds.append(funid.getLong("id"));
                            }else{
                                queryFilter.append(funNumber).append(",");
                                funIds.append(funid.getLong("id")).append(",");
                            }
                        }
                    }
                }
            }

            // Chapter numbers arrive under "atachapternofilters" and feed atachIds for the
            // "atachIds" link parameter.
            JSONArray atachJSONArr = (JSONArray)queryParams.get("atachapternofilters");
            StringBuilder atachIds =  new StringBuilder();
            if(atachJSONArr != null && atachJSONArr.size() > 0){
                queryFilter.append(ResManager.loadKDString("; 章节号: ", "ResSendMsgFormPlugin_33", "mmc-pom-formplugin"));
                for(int i = 0; i < atachJSONArr.size(); i ++){
                    JSONObject atachJSON = (JSONObject)atachJSONArr.get(i);
                    if(atachJSON != null && atachJSON.get("fbasedataid") != null){
                        JSONObject atachid = (JSONObject)atachJSON.get("fbasedataid");
                        if(atachid != null && atachid.get("number") != null){
                            String atachNumber = atachid.getString("number");
                            if(i ==  atachJSONArr.size()-1){
                                queryFilter.append(atachNumber);
                                atachIds.append(atachid.getLong("id"));
                            }else{
                                queryFilter.append(atachNumber).append(",");
                                atachIds.append(atachid.getLong("id")).append(",");
                            }
                        }
                    }
                }
            }
            // The remark is read through toString, so any non-null value is accepted whatever its
            // type. It is appended to the text unchanged.
            String remarksfilterStr = queryParams.get("remarkfilters") == null? null: queryParams.get("remarkfilters").toString();
            if(remarksfilterStr != null && !StringUtils.isBlank(remarksfilterStr)){
                queryFilter.append(ResManager.loadKDString("；备注：", "ResSendMsgFormPlugin_34", "mmc-pom-formplugin")).append(remarksfilterStr);
            }
            // The cast requires the value to be an Integer when present. A 0 is labelled with the
            // "否" resource and a 1 with the "是" resource; any other number leaves the label
            // followed by a single space.
            Integer majorsignfilter = (Integer)queryParams.get("majorsignfilter");
            if(majorsignfilter != null){
                queryFilter.append(ResManager.loadKDString("; 重要工作标记: ", "ResSendMsgFormPlugin_36", "mmc-pom-formplugin"));
                switch(majorsignfilter){
                    case 0 :{
                        queryFilter.append(ResManager.loadKDString("否", "ResSendMsgFormPlugin_37", "mmc-pom-formplugin"));
                        break;
                    }
                    case 1 :{
                        queryFilter.append(ResManager.loadKDString("是", "ResSendMsgFormPlugin_38", "mmc-pom-formplugin"));
                        break;
                    }
                    default:
                        queryFilter.append(" ");
                }
            }
            // The resource-type filter is a comma-separated code string. Each code from 0 to 5
            // maps to a label that ends in a full-width comma, and unknown codes add a space
            // instead.
            String restypefilterStr = (String) queryParams.get("restypefilter");
            if(restypefilterStr != null && !StringUtils.isBlank(restypefilterStr)){
                queryFilter.append(ResManager.loadKDString("; 资源类型: ", "ResSendMsgFormPlugin_6", "mmc-pom-formplugin"));
                String[] restypefilters = restypefilterStr.split(",");
                // The loop starts at index 1, so the first piece of the split is never labelled. A
                // value such as ",0,2" splits to ["", "0", "2"], which gives the labels for codes
                // 0 and 2.
                for(int i=1; i < restypefilters.length; i++){
                    String restypefilter = restypefilters[i];
                    switch (restypefilter) {
                        case "0":
                            queryFilter.append(ResManager.loadKDString("物料，", "ResSendMsgFormPlugin_7", "mmc-pom-formplugin"));
                            break;
                        case "1":
                            queryFilter.append(ResManager.loadKDString("工具，", "ResSendMsgFormPlugin_8", "mmc-pom-formplugin"));
                            break;
                        case "2":
                            queryFilter.append(ResManager.loadKDString("设备，", "ResSendMsgFormPlugin_9", "mmc-pom-formplugin"));
                            break;
                        case "3":
                            queryFilter.append(ResManager.loadKDString("工卡，", "ResSendMsgFormPlugin_10", "mmc-pom-formplugin"));
                            break;
                        case "4":
                            queryFilter.append(ResManager.loadKDString("文件，", "ResSendMsgFormPlugin_11", "mmc-pom-formplugin"));
                            break;
                        case "5":
                            queryFilter.append(ResManager.loadKDString("技术支持，", "ResSendMsgFormPlugin_12", "mmc-pom-formplugin"));
                            break;
                        default:
                            queryFilter.append(" ");
                    }
                }
                // This drops the last comma in the builder. After "物料，工具，" is appended, the final
                // "，" is removed and the text ends in "物料，工具".
                deleteLastComma(queryFilter);
            }

            // The business-angle filter is an Integer: 0 is labelled with the "计划" resource, 1
            // with "执行", and other values leave a space.
            Integer businessanglefilter = (Integer)queryParams.get("businessanglefilter");
            if(businessanglefilter != null){
                queryFilter.append(ResManager.loadKDString("; 业务视角: ", "ResSendMsgFormPlugin_13", "mmc-pom-formplugin"));
                switch(businessanglefilter){
                    case 0 :{
                        queryFilter.append(ResManager.loadKDString("计划", "ResSendMsgFormPlugin_14", "mmc-pom-formplugin"));
                        break;
                    }
                    case 1 :{
                        queryFilter.append(ResManager.loadKDString("执行", "ResSendMsgFormPlugin_15", "mmc-pom-formplugin"));
                        break;
                    }
                    default:
                        queryFilter.append(" ");
                }
            }

            // The work-order readiness filter uses codes A to D, split and walked from index 1
            // exactly like the resource-type string, and ends with the same trailing-comma
            // removal.
            String readymroorderfilterStr = (String) queryParams.get("readymroorderfilter");
            if(readymroorderfilterStr != null && !StringUtils.isBlank(readymroorderfilterStr)){
                queryFilter.append(ResManager.loadKDString("; 就绪状态-检修工单: ", "ResSendMsgFormPlugin_16", "mmc-pom-formplugin"));
                String[] readymroorderfilters = readymroorderfilterStr.split(",");
                for(int i=1; i < readymroorderfilters.length; i++){
                    String readymroorderfilter = readymroorderfilters[i];
                    switch (readymroorderfilter) {
                        case "A":
                            queryFilter.append(ResManager.loadKDString("未就绪，", "ResSendMsgFormPlugin_17", "mmc-pom-formplugin"));
                            break;
                        case "B":
                            queryFilter.append(ResManager.loadKDString("预计就绪，", "ResSendMsgFormPlugin_18", "mmc-pom-formplugin"));
                            break;
                        case "C":
                            queryFilter.append(ResManager.loadKDString("实际就绪，", "ResSendMsgFormPlugin_19", "mmc-pom-formplugin"));
                            break;
                        case "D":
                            queryFilter.append(ResManager.loadKDString("未提出需求，", "ResSendMsgFormPlugin_20", "mmc-pom-formplugin"));
                            break;
                        default:
                            queryFilter.append(" ");
                    }
                }
                deleteLastComma(queryFilter);
            }
            // The project-task readiness filter reuses the same A to D codes and the same resource
            // keys as the work-order readiness filter, so both sections show identical labels.
            String readyprotaskfilterStr = (String) queryParams.get("readyprotaskfilter");
            if(readyprotaskfilterStr != null && !StringUtils.isBlank(readyprotaskfilterStr)){
                queryFilter.append(ResManager.loadKDString("; 就绪状态-项目任务: ", "ResSendMsgFormPlugin_21", "mmc-pom-formplugin"));
                String[] readyprotaskfilters = readyprotaskfilterStr.split(",");
                for(int i=1; i < readyprotaskfilters.length; i++){
                    String readyprotaskfilter = readyprotaskfilters[i];
                    switch (readyprotaskfilter) {
                        case "A":
                            queryFilter.append(ResManager.loadKDString("未就绪，", "ResSendMsgFormPlugin_17", "mmc-pom-formplugin"));
                            break;
                        case "B":
                            queryFilter.append(ResManager.loadKDString("预计就绪，", "ResSendMsgFormPlugin_18", "mmc-pom-formplugin"));
                            break;
                        case "C":
                            queryFilter.append(ResManager.loadKDString("实际就绪，", "ResSendMsgFormPlugin_19", "mmc-pom-formplugin"));
                            break;
                        case "D":
                            queryFilter.append(ResManager.loadKDString("未提出需求，", "ResSendMsgFormPlugin_20", "mmc-pom-formplugin"));
                            break;
                        default:
                            queryFilter.append(" ");
                    }
                }
                deleteLastComma(queryFilter);
            }

            // The view dimension "0" means by work order and "1" means by project task. Any other
            // non-null value leaves only the label with nothing after it.
            String orderOrProject = (String)queryParams.get("orderOrProject");
            if(orderOrProject != null){
                queryFilter.append(ResManager.loadKDString("; 查看维度: ", "ResSendMsgFormPlugin_22", "mmc-pom-formplugin"));
                if("0".equals(orderOrProject)){
                    queryFilter.append(ResManager.loadKDString("按检修工单 ", "ResSendMsgFormPlugin_23", "mmc-pom-formplugin"));
                }else if("1".equals(orderOrProject)){
                    queryFilter.append(ResManager.loadKDString("按项目任务 ", "ResSendMsgFormPlugin_24", "mmc-pom-formplugin"));
                }
            }

            // The closing sentence is always added when queryParams exist. From that point the
            // content is never empty, even when no individual filter was set.
            queryFilter.append(ResManager.loadKDString("; 资源就绪准备,请处理。", "ResSendMsgFormPlugin_25", "mmc-pom-formplugin"));

            // Link parameters are appended in a fixed order, and each id list is added only when
            // it holds at least one id. The values are the comma-joined ids collected above, not
            // the numbers shown in the text.
            if(customerIds != null && customerIds.length() > 0 && !StringUtils.isBlank(customerIds)){
                queryURL.append("&customerIds=");
                queryURL.append(customerIds);
            }
            if(projectIds != null && projectIds.length() > 0 && !StringUtils.isBlank(projectIds)){
                queryURL.append("&projectIds=");
                queryURL.append(projectIds);
            }
            if(mroOrderNo != null && mroOrderNo.length() > 0 && !StringUtils.isBlank(mroOrderNo)){
                queryURL.append("&mroorderIds=");
                queryURL.append(mroOrderNo);
            }
            if(projectTaskIds != null && projectTaskIds.length() > 0 && !StringUtils.isBlank(projectTaskIds)){
                queryURL.append("&projectTaskIds=");
                queryURL.append(projectTaskIds);
            }
            if(progroupIds != null && progroupIds.length() > 0 && !StringUtils.isBlank(progroupIds)){
                queryURL.append("&progroupIds=");
                queryURL.append(progroupIds);
            }
            if(professionaIds != null && professionaIds.length() > 0 && !StringUtils.isBlank(professionaIds)){
                queryURL.append("&professionaIds=");
                queryURL.append(professionaIds);
            }
            if(areaIds != null && areaIds.length() > 0 && !StringUtils.isBlank(areaIds)){
                queryURL.append("&areaIds=");
                queryURL.append(areaIds);
            }
            if(funIds != null && funIds.length() > 0 && !StringUtils.isBlank(funIds)){
                queryURL.append("&funIds=");
                queryURL.append(funIds);
            }
            if(atachIds != null && atachIds.length() > 0 && !StringUtils.isBlank(atachIds)){
                queryURL.append("&atachIds=");
                queryURL.append(atachIds);
            }
            // The remark text goes into the link URL-encoded in UTF-8, under the parameter name
            // "remak".
            if(remarksfilterStr != null && remarksfilterStr.length() > 0 && !StringUtils.isBlank(remarksfilterStr)){
                queryURL.append("&remak=");
                try {
                    queryURL.append(URLEncoder.encode(remarksfilterStr, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            // Numeric filters are appended as their raw integer values ("maj" and "bus" below),
            // not as the labels used in the text.
            if(majorsignfilter != null){
                queryURL.append("&maj=");
                queryURL.append(majorsignfilter);
            }
            // These three multi-select strings need only be non-null to be added. They are written
            // raw, including any leading comma, so the report receives the codes rather than the
            // labels.
            if(restypefilterStr != null){
                queryURL.append("&restypefilter=");
                queryURL.append(restypefilterStr);
            }
            if(readymroorderfilterStr != null){
                queryURL.append("&reo=");
                queryURL.append(readymroorderfilterStr);
            }
            if(readyprotaskfilterStr != null){
                queryURL.append("&ret=");
                queryURL.append(readyprotaskfilterStr);
            }
            if(businessanglefilter != null){
                queryURL.append("&bus=");
                queryURL.append(businessanglefilter);
            }
            // Unlike the three parameters above, the view dimension is added only when it is
            // non-blank.
            if(orderOrProject != null && orderOrProject.length() > 0 && !StringUtils.isBlank(orderOrProject)){
                queryURL.append("&orderOrProject=");
                queryURL.append(orderOrProject);
            }
        }
        // The content entry stays null when queryParams were absent, because the builder is then
        // empty. The link always has its base part, so "ContentUrl" is always filled.
        if(queryFilter != null && queryFilter.length() > 0){
            msgContent.put("MessageContent",queryFilter.toString());
        }
        if(queryURL != null && queryURL.length() > 0){
            msgContent.put("ContentUrl",queryURL.toString());
        }

        // The returned map is never null. Callers must still check each entry for null.
        return msgContent;
    }

    // 删除最后一个分隔逗号（半角或全角）
    private static void deleteLastComma(StringBuilder builder){
        // Takes the later of the last half-width and last full-width comma and deletes that one
        // character. For "工具，设备," the half-width comma at the end is removed. A builder with no
        // comma of either kind is left unchanged.
        int lastComma = Math.max(builder.lastIndexOf(","), builder.lastIndexOf("，"));
        if(lastComma >= 0){
            builder.deleteCharAt(lastComma);
        }
    }

    /**
     * Called when the receiver selector opens, through the registration in registerListener. The
     * body is empty, so the list opens without any extra filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

    }

}
