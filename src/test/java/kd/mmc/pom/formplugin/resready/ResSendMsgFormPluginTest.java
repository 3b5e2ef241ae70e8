/*
 * Tests the resource-readiness alert dialog, which builds a message from the query filters passed
 * in as a parameter and sends it to the chosen receivers. Sending needs a receiver, and the
 * message text has a length limit.
 */
package kd.mmc.pom.formplugin.resready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Host;

public class ResSendMsgFormPluginTest {
	private final Host host = new Host(getClass().getResource("/ressendmsgformplugin/data.json").getPath());

	private void open(String queryParams) {
		// Filters reach the form as a queryParams parameter, set before opening.
		host.exec("param queryParams " + queryParams);
		host.exec("open pom_ressendmsg kd.mmc.pom.formplugin.resready.ResSendMsgFormPlugin");
	}

	@Test
	public void sendAlert() {
		open("{\"projectfilter\":[{\"fbasedataid\":{\"number\":\"P1\",\"id\":11}},{\"fbasedataid\":{\"number\":\"P2\",\"id\":12}}],"
				+ "\"mroorderfilter\":\"WO-1;WO-2\",\"restypefilter\":\",0,2,\",\"businessanglefilter\":1,\"orderOrProject\":\"1\"}");
		// Without receivers the send is refused.
		assertEquals("tip: 请先选择人员以确定消息接收人。\nclick btnok: cancelled", host.exec("click btnok"));
		host.exec("set receiver [2,3]");
		String sent = host.exec("click btnok");
		// Project numbers and work orders are joined with commas, the semicolons in the order
		// filter becoming commas.
		assertTrue(sent, sent.contains("zh_CN=项目：P1,P2; 检修工单:  WO-1,WO-2; 资源类型: 物料，设备; 业务视角: 执行; 查看维度: 按项目任务 ; 资源就绪准备,请处理。,"));
		// Recipients 2 and 3 and sender 1 are used, and the link carries project ids 11,12 and the
		// raw filter values.
		assertTrue(sent.contains(" to=[2, 3] from=1 type=message entity=pom_resready url=https://erp.example/ierp/index.html?formId=pom_resready"
				+ "&type=report&param1=FromMsgCenter&projectIds=11,12&mroorderIds=WO-1,WO-2&restypefilter=,0,2,&bus=1&orderOrProject=1"));

		// 483 characters of remark make the text exactly 500 long
		StringBuilder remark = new StringBuilder();
		while (remark.length() < 483) {
			remark.append("x");
		}
		// Only the remark filter is given, so the remark alone sets the text length.
		open("{\"remarkfilters\":\"" + remark + "\"}");
		host.exec("set receiver [2]");
		// Text of exactly 500 characters is already rejected.
		assertEquals("tip: 消息发送失败，消息内容长度超过500，请简化查询条件后重新操作。\nclick btnok: cancelled", host.exec("click btnok"));
	}
}
